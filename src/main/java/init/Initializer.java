/*
 * A single static no-argument hook with an empty body; the private constructor keeps every call
 * static.
 */
package init;

/**
 * The set-up that DefaultExecutorFactory runs before it creates a pool. Nothing in the project
 * says what it prepares, so it prepares nothing.
 */
public final class Initializer {
    private Initializer() {}

    public static void initialize() {
    }
}

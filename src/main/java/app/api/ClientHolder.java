/*
 * Gives callers the RequestTracker that their calls register with.
 */
package app.api;

/**
 * A fragment that holds the request state of its calls.
 */
public interface ClientHolder {
    RequestTracker getClientHolder();
}

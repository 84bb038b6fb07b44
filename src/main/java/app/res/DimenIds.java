/*
 * Integer constants identifying three margin dimension resources by name.
 */
package app.res;

public final class DimenIds {
    public static final int marginSmall = 2131165355;
    public static final int marginMedium = 2131165356;
    public static final int marginLarge = 2131165357;
}

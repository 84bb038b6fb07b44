/*
 * Integer constants identifying three icon drawable resources by name.
 */
package app.res;

public final class DrawableIds {
    public static final int iconPrimary = 2131230927;
    public static final int iconSecondary = 2131230928;
    public static final int iconAccent = 2131230929;
}

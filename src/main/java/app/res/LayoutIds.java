/*
 * A single integer constant identifying the main layout resource.
 */
package app.res;

public final class LayoutIds {
    public static final int layoutMain = 2131493158;
}

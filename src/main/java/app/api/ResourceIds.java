package app.api;

/**
 * Holds a fixed resource id; it is only valid for the build whose generated resources it was read
 * from.
 */
public final class ResourceIds {
    // Android string resource id
    public static final int labelResId;

    static {
        labelResId = 2131821396;
    }
}

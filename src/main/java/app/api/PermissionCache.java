package app.api;

import com.branenex.model.PermissionDetails;

/**
 * Process-wide shared permission state with no synchronization; reads and writes should stay on
 * one thread.
 */
public class PermissionCache {
    public static boolean permissionsLoaded = false;
    public static boolean permissionsRefreshing = false;
    /**
     * Zero means the permissions have never been fetched.
     */
    public static long permissionsFetchedAt = 0;
    public static PermissionDetails permissionDetails = null;
}

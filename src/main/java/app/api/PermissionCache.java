package app.api;

import com.branenex.model.PermissionDetails;

/**
 * Process-wide shared permission state with no synchronization; reads and writes should stay on
 * one thread.
 */
public class PermissionCache {
    public static boolean agentLoggedIn = false;
    public static boolean callInProgress = false;
    /**
     * The signed-in user's id; zero means no user has signed in.
     */
    public static long currentUserId = 0;
    public static PermissionDetails permissionDetails = null;
}

/*
 * Keeps the current user through DatabaseManager and a society's permission details as JSON in
 * preferences. The static field from PermissionCache holds the details last loaded or saved.
 * getPermissions tries that field, then the stored JSON, and otherwise returns a fresh
 * resident-level default that is neither cached nor stored.
 */
package com.branenex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyFeatures;
import com.branenex.model.SocietyMemberType;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.User;

import app.api.PermissionCache;

import preference.PreferenceStore;

public class SessionHelper extends PermissionCache {

    public static User loadUser(final Context ctx) {
        DatabaseManager db = new DatabaseManager(ctx);
        return db.loadCurrentUser();
    }

    public static PermissionDetails getPermissions(final Context ctx, long societyId) {
        // The cached details are reused only when they belong to the requested society; for
        // another society the stored JSON is read instead.
        PermissionDetails permissionDetails = PermissionCache.permissionDetails;
        if (permissionDetails != null && permissionDetails.permissions != null && permissionDetails.permissions.societyId == societyId) {
            return permissionDetails;
        }
        // The key is "permissions_" plus the id, for example "permissions_42" for society 42,
        // matching the key savePermissions writes.
        String persisted = PreferenceStore.getPreferences(ctx).getString("permissions_" + societyId, "");
        if (persisted != null && !persisted.isEmpty()) {
            try {
                Gson gson = new GsonBuilder().create();
                permissionDetails = gson.fromJson(persisted, PermissionDetails.class);
                // The cache is only overwritten when the parsed object is complete.
                if (permissionDetails != null && permissionDetails.permissions != null && permissionDetails.features != null) {
                    PermissionCache.permissionDetails = permissionDetails;
                    return permissionDetails;
                }
            } catch (Exception ignored) {
            }
        }
        // Reached on a miss with nothing stored, with JSON that fails to parse, or with an object
        // missing permissions or features. A new default is built on each such call.
        permissionDetails = new PermissionDetails();
        permissionDetails.permissions = new SocietyPermissions();
        permissionDetails.permissions.memberType = SocietyMemberType.Resident;
        permissionDetails.features = new SocietyFeatures();
        return permissionDetails;
    }

    static void saveUser(final Context ctx, final User user) {
        DatabaseManager db = new DatabaseManager(ctx);
        db.saveCurrentUser(user);
    }

    static void savePermissions(final Context ctx, final PermissionDetails details) {
        // A null argument is ignored, and the details must carry permissions, since their society
        // id forms the key.
        if (details == null)
            return;
        SharedPreferences.Editor prefsEditor = PreferenceStore.getPreferences(ctx).edit();
        Gson gson = new GsonBuilder().create();
        prefsEditor.putString("permissions_" + details.permissions.societyId, gson.toJson(details));
        prefsEditor.apply();
        // Caching after the write means the next getPermissions for this society returns these
        // details without reading preferences.
        PermissionCache.permissionDetails = details;
    }

}

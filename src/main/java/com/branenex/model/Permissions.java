/*
 * Access rules for one user on one secured object, kept as a map from permission name to an
 * allowed flag. hasPermission grants everything when the ALL entry is true; otherwise it reads the
 * named entry, and a missing name means no. The read, edit and delete getters and setters wrap
 * hasPermission and addPermission. Separately, the static isYes reads the three-state byte
 * constants.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Permissions implements Serializable {
	
    private static final long serialVersionUID = 1L;

    /**
     * Three-state byte values read by isYes. UNDEFINED is 0, so a zeroed byte means the caller's
     * default applies.
     */
    public static final byte PERMISSIONS_UNDEFINED = 0;
    public static final byte PERMISSIONS_NO = 1;
    public static final byte PERMISSIONS_YES = 2;

    /**
     * Keys used in permissionSet. ALL overrides the other keys only when its value is true.
     */
    public static final String ALL = "ALL";
    public static final String CAN_READ = "CAN_READ";
    public static final String CAN_EDIT = "CAN_EDIT";
    public static final String CAN_DELETE = "CAN_DELETE";

    public long userId;
    public long securedObjectId;
    /**
     * Lookups need this map to be non-null. Its values are unboxed, so each stored value must be a
     * non-null Boolean.
     */
    public Map<String, Boolean> permissionSet;

    // Default constructor
    public Permissions() {
        permissionSet = new HashMap<String, Boolean>();
    }

    // Copy constructor
    public Permissions(Permissions permission) {
        // Delegates to copy, so permission and its permissionSet must both be non-null.
        copy(permission);
    }

    /**
     * An ALL entry stored as false gives false here, but hasPermission then still checks the named
     * entry.
     */
    private boolean _isAllAllowed() {
        if (permissionSet.containsKey(ALL)) {
            return permissionSet.get(ALL);
        } else
            return false;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes made on either side are shared.
     */
    public void updatePermissions(Map<String, Boolean> permissions) {
        permissionSet = permissions;
    }

    /**
     * Overwrites any earlier value for the same name, so the last call wins.
     */
    public void addPermission(String name, boolean allowed) {
        permissionSet.put(name, allowed);
    }

    public boolean checkAllAllowed() {
        return _isAllAllowed();
    }

    /**
     * A true ALL beats an explicit false. With {ALL=true, CAN_EDIT=false}, hasPermission(CAN_EDIT)
     * returns true. With ALL absent or false, a name that is not in the map returns false.
     */
    public boolean hasPermission(String permissionName) {
        if (_isAllAllowed())
            return true;
        if (permissionSet.containsKey(permissionName)) {
            return permissionSet.get(permissionName);
        } else
            return false;
    }

    public boolean canRead() {
        return hasPermission(CAN_READ);
    }

    public boolean canEdit() {
        return hasPermission(CAN_EDIT);
    }

    public boolean canDelete() {
        return hasPermission(CAN_DELETE);
    }

    public void permitAll(boolean allow) {
        addPermission(ALL, allow);
    }

    public void setEdit(boolean allow) {
        addPermission(CAN_EDIT, allow);
    }

    public void setDelete(boolean allow) {
        addPermission(CAN_DELETE, allow);
    }

    public void setRead(boolean allow) {
        addPermission(CAN_READ, allow);
    }

    /**
     * Builds a fresh HashMap of the other object's entries, so adding permissions to one object
     * does not change the other. The two ids are copied as plain values.
     */
    public void copy(Permissions other) {
        userId = other.userId;
        securedObjectId = other.securedObjectId;
        permissionSet = new HashMap<String, Boolean>(other.permissionSet);
    }

    // Undefined falls back to the default; any other value than YES means no
    public static boolean isYes(boolean defaultValue, byte value) {
        // For example, isYes(true, 0) is true, isYes(false, 2) is true, and isYes(true, 5) is
        // false.
        switch (value) {
            case PERMISSIONS_UNDEFINED:
                return defaultValue;
            case PERMISSIONS_YES:
                return true;
            case PERMISSIONS_NO:
            default:
                return false;
        }
    }
}

/*
 * Roles a society member can hold; SocietyPermissions.canManage checks for Admin and Manager.
 */
package com.branenex.model;

public enum SocietyMemberType {
	Resident, Manager, Admin, GateKeeper
}

/*
 * The three roles a member can hold on a unit: Owner, Tenant, Manager.
 */
package com.branenex.model;

public enum ApartmentMemberType {
	Owner,

	Tenant,

	Manager
}

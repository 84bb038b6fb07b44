/*
 * Extends Permissions with unit-level rights stored as named string keys, and reuses the inherited
 * securedObjectId as the apartment id. Each can method reads a key through hasPermission, and each
 * set method writes the same key through addPermission. canManageTenant and canAddDocument also
 * pass when the inherited edit right is granted, and canAddDocument also passes for a tenant
 * member type.
 */
package com.branenex.model;

public class ApartmentPermissions extends Permissions {
	private static final long serialVersionUID = 1L;

	public static final String MANAGE_TENANT = "MANAGE_TENANT";
	public static final String CREATE_PAYMENT_REQUEST = "CREATE_PAYMENT_REQUEST";
	public static final String MAKE_PAYMENT = "MAKE_PAYMENT";
	public static final String START_DISCUSSION = "START_DISCUSSION";
	
	public long societyId;
	public ApartmentMemberType memberType;
	
	public boolean canManageTenant() {
		return super.canEdit() || hasPermission(MANAGE_TENANT);
	}

	public boolean canCreatePaymentRequest() {
		return hasPermission(CREATE_PAYMENT_REQUEST);
	}

	public boolean canMakePayment() {
		return hasPermission(MAKE_PAYMENT);
	}
	
	public boolean canStartDiscussion() {
	    return hasPermission(START_DISCUSSION);
	}
	
	public boolean canAddDocument() {
	    // A null memberType short-circuits to false, so an unset type grants nothing beyond
	    // canEdit.
	    return canEdit() || (memberType != null && memberType == ApartmentMemberType.Tenant);
	}

	public void setManageTenant(boolean allow) {
		addPermission(MANAGE_TENANT, allow);
	}

	public void setCreatePaymentRequest(boolean allow) {
		addPermission(CREATE_PAYMENT_REQUEST, allow);
	}

	public void setMakePayment(boolean allow) {
		addPermission(MAKE_PAYMENT, allow);
	}
	
	public void setStartDiscussion(boolean allow) {
	    addPermission(START_DISCUSSION, allow);
	}
	
	public long getApartmentId() {
		return this.securedObjectId;
	}

	public void setApartmentId(long id) {
		this.securedObjectId = id;
	}
}

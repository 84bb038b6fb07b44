/*
 * Serializable link between a user and a unit, with the member's type, who added it and when, and
 * flags and order for visitors and invoices.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ApartmentMember implements Serializable {
	public static final int SUBTYPE_FAMILY = 1;
	public static final int SUBTYPE_JOINT_OWNER = 2;

	public long userId;
	public long apartmentId;
	public ApartmentMemberType memberType;
	@Optional
	public long addedBy;
	@Optional
	public Date addedDate;
	/**
	 * Holds SUBTYPE_FAMILY (1) or SUBTYPE_JOINT_OWNER (2); 0 is the default when neither is set.
	 */
	public int subType;
	public List<ShallowReference> trackExitBy;
	public List<ShallowReference> trackExitOf;
	public int visitorOrder;
	public boolean forVisitor;
	public boolean forInvoice;
	public Date joinedOn;
}

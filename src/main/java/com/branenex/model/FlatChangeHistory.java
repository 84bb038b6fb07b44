/*
 * One entry in a flat's change log: a kind code with sub-type, a message, the affected user and
 * member type, old and new flat status, when it happened and who made it.
 */
package com.branenex.model;

import java.util.Date;

public class FlatChangeHistory {
	/**
	 * Change kinds as int codes 0 to 6, from member added through attribute changes to other.
	 */
	public static final int CHANGE_TYPE_MEMBER_ADD = 0;
	public static final int CHANGE_TYPE_MEMBER_LEFT = 1;
	public static final int CHANGE_TYPE_FLAT_STATUS = 2;
	public static final int CHANGE_TYPE_ATTRIB_ADD = 3;
	public static final int CHANGE_TYPE_ATTRIB_REMOVE = 4;
	public static final int CHANGE_TYPE_ATTRIB_CHANGE = 5;
	public static final int CHANGE_TYPE_OTHER = 6;
	
	public long id;
	public long flatId;
	public String message;
	public int changeType;
	public int subType;
	public long userId;
	public String userName;
	public ApartmentAllocationStatus flatStatusNew;
	public ApartmentAllocationStatus flatStatusOld;
	public ApartmentMemberType type;
	public Date actionOn;
	public long changedBy;
	public String changedByName;
}

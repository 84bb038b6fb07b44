/*
 * Serializable chat group record. It holds the group's kind, title, description and icon, whether
 * it is visible and needs subscribing, its creator and dates, and its flat and society. It also
 * carries the member's name and subscription, and flags that deny posting to owners or tenants.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class ChatGroup implements Serializable {
	/**
	 * Group kinds as short codes 0 to 8; they are declared short, the same type as groupType.
	 */
	public static final short TYPE_SOCIETY = 0;
	public static final short TYPE_FLAT = 1;
	public static final short TYPE_BLOCK = 2;
	public static final short TYPE_MANAGEMENT = 3;
	public static final short TYPE_OWNERS = 4;
	public static final short TYPE_MEMBERS = 5;
	public static final short TYPE_INTER_SOCIETY = 6;
	public static final short TYPE_USER = 7;
	public static final short TYPE_USER_GROUP = 8;
	
	public long id;
	public short groupType;
	public String title;
	public String description;
	public long iconId;
	public boolean visible;
	public boolean needSubscribe;
	public Date createdDate;
	public long createdBy;
	public long flatId;
	public long societyId;
	public Date modifiedOn;
	public String memberName;
	public boolean subscribed;
	public boolean denyOwnerPost;
	public boolean denyTenantPost;
}

package com.branenex.model;

import java.util.Date;

/**
 * One membership row: group, member id and kind, admin flag, who added it and when.
 */
public class ChatGroupMember {
	public long id;
	public long groupId;
	public long memberId;
	public short memberType;
	public String name;
	public boolean admin;
	public long addedBy;
	public Date addedDate;
}

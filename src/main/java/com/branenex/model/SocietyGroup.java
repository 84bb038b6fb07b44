/*
 * Serializable record of a named group within a society, with its creator, subscription flag,
 * linked chat group id and a member list that starts null.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SocietyGroup implements Serializable {
	public long id;
	public long societyId;
	public Date createdOn;
	public long createdBy;
	public String groupName;
	public boolean subscribed;
	public long chatGroupId;
	
	public List<SocietyGroupMembership> members;
}

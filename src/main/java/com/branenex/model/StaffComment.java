/*
 * A comment on a staff member, keyed by global id, with its author's details.
 */
package com.branenex.model;

import java.util.Date;

public class StaffComment {

	public long id;
	public long staffGlobalId;
	public int reported;
	public String comment;
	public Date addedOn;
	public long addedBy;
	public String addedByName;	
	
}

/*
 * Serializable record that ties one membership entry to a group in a society, with who added it,
 * when, and an admin flag.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class SocietyGroupMembership implements Serializable {
	public long id;
	public long societyId;
	public long groupId;
	public long addedBy;
	public boolean admin;
	public Date addedDate;
	public long addedBySociety;
}

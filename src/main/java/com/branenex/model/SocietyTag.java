/*
 * A society's text tag, with the user who added it and when.
 */
package com.branenex.model;

import java.util.Date;

public class SocietyTag {

	public long id, societyId;
	public String tag;
	public Date addedOn;
	public long addedBy;
	
}

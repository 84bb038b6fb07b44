/*
 * Record linking a staff id to a unit, with who added it and when.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class ApartmentStaff implements Serializable {
	public long id;
	public long staffId;
	public long apartmentId;
	public long addedBy;
	public Date addedOn;

}

/*
 * Defines a named work location tied to a society, with coordinates, a maximum distance, and flags
 * for self check-in and exit use.
 */
package com.branenex.model;

import java.util.Date;

public class WorkLocation {
	public long id;
	public String name;
	public double latitude;
	public double longitude;
	public int maxDistance;
	public String uniqueId;
	public long societyId;
	// Check in staff without checking
	public boolean allowSelfCheckIn;
	public boolean forExit;
	public long addedBy;
	public Date addedOn;
}

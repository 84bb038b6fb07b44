/*
 * One attendance entry for a staff member: entry and exit times, the GPS position with its
 * accuracy and distance, location checks, photo ids, QR use and approval stamps.
 */
package com.branenex.model;

import java.util.Date;

public class StaffAttendance {

	public long id, societyId, groupId, staffId;
	public long addedBy;
	public Date addedOn;
	public Date entryTime, exitTime;
	public double latitude, longitude;
	public float accuracy;
	public long locationId;
	public int distance;
	public boolean locationIssue;
	public String locationName;
	public int approval;
	public long approvedBy;
	public Date approvedOn;
	public String approvedByName;
	public boolean dayAttendance;
	public long userPhoto, locationPhoto;
	public boolean usedQRCode;
	
}

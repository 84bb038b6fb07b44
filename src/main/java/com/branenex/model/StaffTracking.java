/*
 * One tracked GPS position of a staff member, with arrival and stay times and a violation flag.
 */
package com.branenex.model;

import java.util.Date;

public class StaffTracking {

	public long id, societyId, staffId;
	public double latitude, longitude;
	public float accuracy;
	public Date addedOn;
	public Date cameAt, stayedTill;
	public boolean violated;
	
}

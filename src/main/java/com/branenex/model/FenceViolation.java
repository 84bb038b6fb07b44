package com.branenex.model;

import java.util.Date;

/**
 * User location reported as a fence breach, with accuracy, time, society and approval details.
 */
public class FenceViolation {
	public long id;
	public double latitude;
	public double longitude;
	public Date addedOn;
	public long userId;
	public long societyId;
	public boolean approved;
	public long approvedBy;
	public String approvedByName;
	public Date approvedOn;
	public String comment;
	public float accuracy;
}

/*
 * Records a vehicle trip in a society: its trip items, who added it and when, and whether it is
 * completed.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class VehicleTrip implements Serializable {
	public long id;
	public Date addedOn;
	public long addedBy;
	public String vehicleNo;
	public String vehicleType;
	public List<TripItem> items;
	public long societyId;
	public boolean completed;
}

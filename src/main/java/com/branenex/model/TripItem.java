/*
 * Serializable entry or exit event of a trip, with driver, comment, photo and a challan list;
 * itemType is a short, matching the short constants.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class TripItem implements Serializable {

	public static final short TYPE_ENTRY = 0, TYPE_EXIT = 1;
	
	public long id;
	public long tripId;
	public Date addedOn;
	public long addedBy;
	public short itemType;
	public String driverId;
	public String comment;
	public long photoId;
	public String addedByName;
	public List<TripChallan> challans;
	
}

/*
 * Serializable link from a society to a vehicle id, with a sticker number and the user and date of
 * adding.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class SocietyVehicle implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public long id;
	public long societyId, vehicleId;
	public long addedBy;
	public Date addedDate;
	public String stickerNumber;
	
}

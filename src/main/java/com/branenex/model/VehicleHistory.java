/*
 * Records one change to a vehicle entry, with flat, owner, sticker and vehicle numbers and who
 * made the change and when.
 */
package com.branenex.model;

import java.util.Date;

public class VehicleHistory {
	public long id;
	public long flatId;
	public String flatNo;
	public long ownerId;
	public String ownerName;
	public long vehicleId;
	public long societyEntryId;
	public String stickerNo;
	public String vehicleNo;
	public long changedBy;
	public String changedByName;
	public Date changedOn;
	public String message;
	public VehicleType type;
	public long societyId;

	public VehicleHistory() {
	}

	/**
	 * Takes the sticker number and society ids from sv, and the registration, type, owner and
	 * vehicle id from v. The flat, changedBy, changedOn, message and id fields stay null or 0 for
	 * the caller to fill. A null argument throws NullPointerException.
	 */
	public VehicleHistory(Vehicle v, SocietyVehicle sv) {
		this.stickerNo = sv.stickerNumber;
		this.vehicleNo = v.registrationNumber;
		this.type = v.type;
		this.societyId = sv.societyId;
		this.ownerId = v.ownerId;
		this.vehicleId = v.id;
		this.societyEntryId = sv.id;
	}
}

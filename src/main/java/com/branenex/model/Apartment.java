/*
 * Serializable record of one unit in a society: ids, names, location, allocation, billing flags,
 * tags and attributes. copy overwrites every field from another Apartment, and the copy
 * constructor is built on it, so a field added to the class must also be added to copy or copies
 * will leave it at its default.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Apartment implements Serializable {
	public static final int UNIT_TYPE_FLAT = 0;
	public static final int UNIT_TYPE_SHOP = 1;
	public static final int UNIT_TYPE_ROW_HOUSE = 2;
	public static final int UNIT_TYPE_HOUSE = 3;
	public static final int UNIT_TYPE_ROOM = 4;
	public static final int UNIT_TYPE_BED = 5;

	public long id;
	/**
	 * Holds one of the UNIT_TYPE_ codes 0 to 5 declared above; the class itself never checks the
	 * range.
	 */
	public short unitType;
	public String flatNo;
	public String shortName;
	public String longName;
	public String uniqueName;
	public int floorNo;
	public long buildingId;
	public long societyId;
	public Date addedDate;
	public Date modifiedDate;
	public long addedBy;
	public long modifiedBy;
	public long societyChatGroupId;
	public boolean manualStatus;
	public float latitude;
	public float longitude;
	public float area;
	public String extension;
	public ApartmentAllocationStatus allocationStatus;
	public List<Long> tags;
	public int order;
	public Date hideOwnerBills;
	public Date hideTenantBills;
	public BigDecimal openingAdvance;
	public int openingAdvanceFy;
	public boolean noBillReminder;
	public boolean hideTenantBill;
	
	public List<ItemAttribute> attributes;

	/**
	 * apt must not be null. Only tags gets a new list; the Date fields and attributes are the same
	 * objects as in apt, so changing a shared Date or list shows in both.
	 */
	public void copy(Apartment apt) {
		id = apt.id;
		addedBy = apt.addedBy;
		modifiedBy = apt.modifiedBy;
		unitType = apt.unitType;
		flatNo = apt.flatNo;
		shortName = apt.shortName;
		longName = apt.longName;
		uniqueName = apt.uniqueName;
		floorNo = apt.floorNo;
		addedDate = apt.addedDate;
		modifiedDate = apt.modifiedDate;
		manualStatus = apt.manualStatus;
		allocationStatus = apt.allocationStatus;
		latitude = apt.latitude;
		longitude = apt.longitude;
		area = apt.area;
		extension = apt.extension;
		buildingId = apt.buildingId;
		societyId = apt.societyId;
		societyChatGroupId = apt.societyChatGroupId;
		// Tags get their own list so edits to one copy do not show in the other; a null apt.tags
		// stays null.
		tags = apt.tags == null ? null : new ArrayList<Long>(apt.tags);
		order = apt.order;
		hideOwnerBills = apt.hideOwnerBills;
		hideTenantBills = apt.hideTenantBills;
		openingAdvance = apt.openingAdvance;
		openingAdvanceFy = apt.openingAdvanceFy;
		noBillReminder = apt.noBillReminder;
		hideTenantBill = apt.hideTenantBill;
		// attributes is not copied: adding to or removing from this list changes apt as well.
		attributes = apt.attributes;
	}

	/**
	 * Leaves every field at its Java default: zero ids and numbers, null references and false
	 * flags.
	 */
	public Apartment() {

	}

	/**
	 * Builds its state through copy, so it shares and copies exactly the same fields as copy does.
	 */
	public Apartment(Apartment apt) {
		copy(apt);
	}
}

/*
 * Serializable data holder for one bookable facility of a society: its society link, text and
 * rules, booking settings, price with two GST charge fields, location, icon and slot layout. It
 * has no behaviour of its own; callers read and write the public fields directly, and the
 * ICON_TYPE_* constants give the integer codes meant for iconType.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class SocietyFacility implements Serializable {
	/**
	 * Icon codes run from 0 to 8; nothing in this class checks that iconType holds one of them.
	 */
	public static final int ICON_TYPE_DEFAULT = 0;
	public static final int ICON_TYPE_CUSTOM = 1;
	public static final int ICON_TYPE_CLUB_HOUSE = 2;
	public static final int ICON_TYPE_SWIMMING_POOL = 3;
	public static final int ICON_TYPE_GYM = 4;
	public static final int ICON_TYPE_MEETING_ROOM = 5;
	public static final int ICON_TYPE_THEATRE = 6;
	public static final int ICON_TYPE_ROOM = 7;
	public static final int ICON_TYPE_PARKING = 8;
	public long id;
	public long societyId;
	public String name;
	public String description;
	public String rules;
	public boolean noDefaulter;
	public int multiBooking;
	public int advanceDays;
	public boolean payOnline;
	public long ledgerId;
	public BigDecimal price;
	public BigDecimal sgstCharges;
	public BigDecimal cgstCharges;
	public int capacity;
	public int floor;
	public long buildingId;
	public double latitude;
	public double longitude;
	public long iconId;

	/**
	 * Specifies the icon. Can be one of ICON_TYPE_* constants.
	 */
	public int iconType;
	
	@Deprecated public FacilitySlotSize slotSize;
	/**
	 * Both slot lists start null, since no constructor creates them.
	 */
	public List<FacilitySlot> slots;
	/**
	 * Nested list of slot lists; the class fixes no size for the outer list.
	 */
	public List<List<FacilitySlot>> weekSlots;
	public int slotMinutes;
	public int slotsPerFlat;
	public int slotsPerUser;
	public int slotsPerBooking;
	/**
	 * Indicates whether the facility is disabled <code>true</code> or
	 * <code>false</code>.
	 */
	public boolean disable;
	public boolean applyGST;
	public Date addedOn;
	public Date modifiedOn;

	
}

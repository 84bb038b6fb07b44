/*
 * Serializable time slot of a facility, given as a label, start and end values, hour and minute
 * parts and a length in minutes. It carries booking state: booked and pending flags, and purpose
 * and status codes, each with one int parameter. It also holds the user's own booking, all
 * bookings with a count, bookable minutes, a status text and a price.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class FacilitySlot implements Serializable {
	/**
	 * Purpose codes 0 to 4 and status codes 0 to 2 overlap: 2 is BOOKED as a purpose but
	 * X_REMAINING as a status.
	 */
	public static final int PURPOSE_AVAILABLE = 0;
	public static final int PURPOSE_NOT_AVAILABLE = 1;
	public static final int PURPOSE_BOOKED = 2;
	public static final int PURPOSE_X_REMAINING = 3;
	public static final int PURPOSE_X_BOOKINGS = 4;
	public static final int STATUS_NONE = 0;
	public static final int STATUS_PENDING_PAYMENT = 1;
	public static final int STATUS_X_REMAINING = 2;
	
	public String time;
	public long startTime;
	public long endTime;
	public boolean booked;
	public boolean pendingPayment;
	public int purposeCode;
	public int purposeParam1;
	public int statusCode;
	public int statusParam1;
	public String purpose;
	public SocietyFacilityBooking userBooking;
	public List<SocietyFacilityBooking> bookings;
	public int bookedCount;
	public boolean userBooked;
	public long id;
	public long facilityId;
	public int startHour;
	public int startMinutes;
	public int endHour;
	public int endMinutes;
	public boolean showGroupIcon;
	public int minutes;
	public boolean bookable;
	public int bookableMinutes;
	public String status;
	public BigDecimal price;
}

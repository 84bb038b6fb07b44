/*
 * Serializable record of one facility booking: it links a society, facility, flat and user to a
 * booking date and a start and end time, with a pending flag, an expiry and a payment id.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class SocietyFacilityBooking implements Serializable {
	public long id;
	public long societyId;
	public String flatShortName;
	public long facilityId;
	public long apartmentId;
	public long userId;
	public String userName;
	public Date bookingDate;
	public String purpose;
	public Date startTime;
	public Date endTime;
	public boolean pending;
	public Date expiry;
	public long paymentId;
	
}

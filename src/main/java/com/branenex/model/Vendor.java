/*
 * Stores a society's vendor record: two contact numbers, each with its own dial code, a postal
 * address and coordinates, tax fields, the ticket categories it serves, and who added it.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Vendor implements Serializable {
	
	public long id;
	public long societyId;
	public String name;
	public int dialCode1;
	public String contact1;
	public int dialCode2;
	public String contact2;
	public String address;
	public String city;
	public String state;
	public String country;
	public String pinCode;
	public String email;
	/**
	 * A single category code, kept beside the categories list below.
	 */
	public int ticketCategory;
	public List<TicketCategory> categories;
	public double latitude;
	public double longitude;
	public String description;
	public long addedBy;
	public Date addedOn;
	public boolean mgmtOnly;
	public int tdsType;
	public String panNo;
	public long payableId;
}

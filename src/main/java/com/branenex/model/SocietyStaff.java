/*
 * Serializable profile of one society staff member: contact details, photo, ID-proof and
 * fingerprint references stored as long ids, approval stamps, feedback counts and ticket-category
 * settings.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class SocietyStaff implements Serializable {

	/**
	 * The int default of 0 matches GENDER_UNSPECIFIED, so a gender field that was never set reads
	 * as unspecified.
	 */
	public static final int GENDER_UNSPECIFIED = 0, GENDER_MALE = 1, GENDER_FEMALE = 2;

	public long id, societyId;
	public String name;
	public Date addedOn, modifiedOn;
	public long addedBy;
	public String mobile, otherContact;
	public String address;
	public String role;
	public String empId;
	public boolean mgmtOnly;
	public long userId;
	public int gender;
	public int dialCode;
	public long globalId;
	public boolean present;
	public long photo, leftPhoto, rightPhoto;
	public long idProof;
	public Date idAddedOn;
	public long idAddedBy;
	public boolean idApproved;
	public boolean badPhoto;
	public String badPhotoError;
	public boolean autoTicket;
	public List<TicketCategory> categories;
	public int ticketCategory;
	public int likes, dislikes, comments;
	public long fingerPrint1, fingerPrint2;
	public double dpi;
	public long approvedBy;
	public Date approvedOn;
	
}

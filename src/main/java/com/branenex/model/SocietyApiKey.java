/*
 * API key issued by a user for a society, with a purpose, per-area view and manage flags, an
 * expiry flag and date, and audit fields.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class SocietyApiKey implements Serializable {
	public long id;
	public long userId;
	public long societyId;
	
	public String apiKey;
	public String purpose;
	
	/**
	 * Each flag is an independent boolean defaulting to false, so a new instance has every flag
	 * off; view and manage flags for the same area are separate fields with no link between them
	 * in this class.
	 */
	public boolean viewFacilities;
	public boolean viewAccounts;
	public boolean viewDocuments;
	public boolean viewDirectory;
	public boolean viewNotices;
	public boolean viewPolls;
	public boolean viewVehicles;
	public boolean viewMeetings;
	public boolean viewChat;
	public boolean viewHelpDesk;
	
	public boolean manageDocuments;
	public boolean manageDirectory;
	
	public boolean manageNotices;
	public boolean manageVehicles;
	public boolean manageFacilities;
	public boolean manageAccounts;
	public boolean manageHelpDesk;
	
	public boolean markStaffAttendance;
	public boolean manageStaff;
	
	public boolean manageInventory;
	
	public boolean editSociety;
	public boolean manageFlats;
	public boolean manageBlocks;
	
	public boolean manageSMS;
	public boolean manageVisitors;
	
	public boolean expired;
	
	public Date expiryDate;
	
	public Date addedOn;
	public long addedBy;
}

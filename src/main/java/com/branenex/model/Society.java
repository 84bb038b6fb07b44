/*
 * Serializable society or company record: names, registration, address, coordinates, audit fields,
 * and links to an image, parent, chat group, builder, merchant and referral data.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class Society implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * orgType holds one of these, and an unset int field reads as TYPE_SOCIETY.
	 */
	public static final int TYPE_SOCIETY = 0;
	public static final int TYPE_COMPANY = 1;
	
	public long id;
	public String name;
	public String uniqueName;
	public String shortName;
	public String reportName;
	
	public String registrationNo;
	
	public long imageFileId;
	public long parentId;
	
	public String addressLine1;
	public String addressLine2;
	
	public String city;
	public String state;
	public String country;
	public String pinCode;
	
	public double latitude;
	public double longitude;
	
	public long addedBy;
	public Date addedDate;
	
	public long modifiedBy;
	public Date modifiedDate;
	
	public long chatGroupId;
	
	public int orgType;
	
	public long builderId;
	
	public long merchantId;
	
	public boolean federated;
	
	public long referralId;
	public long referSchemeId;
	
	public Date referStart;
}

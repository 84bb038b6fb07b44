/*
 * Records one gate visit: the flats visited, contact details, entry and exit times and gates, who
 * logged each step, and the approvers for the visit. Integer constants give the codes for the
 * visitor type and the photo source. The copying constructor builds a new record from an existing
 * one.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Visitor implements Serializable {
	
	/**
	 * Codes for type. A new Visitor reads as TYPE_VISITOR because ints default to 0.
	 */
	public static final int TYPE_VISITOR = 0;
	public static final int TYPE_STAFF = 1;
	public static final int TYPE_DELIVERY = 2;
	public static final int TYPE_COURIER = 3;
	public static final int TYPE_WATER = 4;
	public static final int TYPE_SCHOOL_BUS = 5;
	public static final int TYPE_MEMBER = 6;
	public static final int TYPE_CAB = 7;
	public static final int TYPE_FOOD_DELIVERY = 8;
	public static final int TYPE_GROCERY = 9;
	public static final int TYPE_REPAIR = 10;
	public static final int TYPE_FAMILY_FRIEND = 11;
	public static final int TYPE_INTERNET_PROVIDER = 12;
	public static final int TYPE_GAS_SUPPLIER = 13;
	
	public static final int VENDOR_TYPE_OTHER = 0;
	
	/**
	 * Codes for photoSrcType, which is stored beside photoSrcId.
	 */
	public static final int PHOTO_SRC_VISITOR = 0;
	public static final int PHOTO_SRC_STAFF = 1;
	public static final int PHOTO_SRC_EXPECTED = 2;
	
	public long id;
	public long societyId;
	public List<Long> flatIds;
	public String name;
	public int dialCode;
	public String mobile;
	public boolean contactVerified;
	public boolean otpSent;
	public Date entryTime;
	public Date exitTime;
	public long addedBy;
	public long exitBy;
	public String addedByName;
	public String exitByName;
	public String visitorPass;
	public String purpose;
	public String address;
	public String vehicleNumber;
	public long visitorPhoto;
	public int type;
	public int vendorType;
	public long visitorId;
	public int entryGate;
	public int exitGate;
	public long expectedId;
	public String otherInfo;
	public long photoSrcId;
	public int photoSrcType;
	public boolean fingerprint;
	public boolean forApproval;
	public boolean overStay;
	public boolean canKeepParcel;
	
	/**
	 * Single-flat fields kept beside the flatIds list. The copying constructor carries all three
	 * over unchanged.
	 */
	public long flatId;
	public String flatNo;
	public String flatNos;
	
	public List<VisitorApprover> approvers;
	
	public Visitor() {}
	
	/**
	 * Gives flatIds its own ArrayList, so adding or removing ids on the copy leaves the source
	 * list alone. A null source flatIds makes the ArrayList constructor throw
	 * NullPointerException. The approvers list and the Date values are assigned directly, so they
	 * stay shared with the source. canKeepParcel is not assigned, so the copy holds false there.
	 */
	public Visitor(Visitor vis) {
		id = vis.id;
		societyId = vis.societyId;
		flatIds = new ArrayList<Long>( vis.flatIds );
		name = vis.name;
		dialCode = vis.dialCode ;
		mobile = vis.mobile;
		contactVerified = vis.contactVerified;
		otpSent = vis.otpSent;
		entryTime = vis.entryTime;
		exitTime = vis.exitTime;
		addedBy = vis.addedBy;
		exitBy = vis.exitBy;
		addedByName = vis.addedByName;
		exitByName = vis.exitByName;
		visitorPass = vis.visitorPass;
		purpose = vis.purpose;
		address = vis.address;
		vehicleNumber = vis.vehicleNumber;
		visitorPhoto = vis.visitorPhoto;
		type = vis.type;
		vendorType = vis.vendorType;
		visitorId = vis.visitorId;
		entryGate = vis.entryGate;
		exitGate = vis.exitGate;
		expectedId = vis.expectedId;
		otherInfo = vis.otherInfo;
		photoSrcId = vis.photoSrcId;
		photoSrcType = vis.photoSrcType;
		fingerprint = vis.fingerprint;
		forApproval = vis.forApproval;
		overStay = vis.overStay;
		flatId = vis.flatId;
		flatNo = vis.flatNo;
		flatNos = vis.flatNos;
		approvers = vis.approvers;
	}
	
}

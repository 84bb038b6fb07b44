/*
 * One suggestion entry with display order, height, a time window and matching fields such as city,
 * country, time zone, flat-count range, member types and license status, with use and exact flags
 * beside the type fields.
 */
package com.branenex.model;

import java.util.Date;

public class Suggestion {

	public long id, imageId;
	public int itemOrder, height, flatCountMin, flatCountMax, licenseExpiringDays;
	public Date startTime, endTime;
	public long societyId, merchantId;
	public String city, message, url, androidPackage, androidActivity;
	public String country, timezone1, timezone, clientType, category;
	public String queryParams, routing, name;
	public SocietyMemberType memberType;
	public ApartmentMemberType flatMemberType;
	public LicenseStatus licenseStatus;
	public boolean memberTypeExact;
	public boolean noReplyTo, deleted, flatMemberTypeExact;
	public boolean useMemberType, useFlatMemberType, useLicenseStatus;
	public Date addedOn;


}

/*
 * Plain record of one society's referral of another: contact details, size counts, a status code,
 * and the added, applied and benefit-end dates.
 */
package com.branenex.model;

import java.util.Date;

public class SocietyReferral {

	public static final int STATUS_REFERRED = 0, STATUS_APPLIED = 1, STATUS_SUCCESSFUL = 2,
	STATUS_EXPIRED = 3;

	public long id;
	public long societyId, addedBy, referredSocietyId, schemeId, appliedBy;
	public String addedByName, referredName, referredSociety, referredMobile, referredEmail;
	public int referredDialCode, memberCount, flatCount, status;
	public Date addedOn, appliedOn, benefitEnd;


}

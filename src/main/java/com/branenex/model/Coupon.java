/*
 * Coupon record holding its code, kind, amount, months and days, expiry, use counts, an optional
 * society, a feature with end date, a balance cap, a mail template, a referral scheme and a
 * once-per-society flag.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

public class Coupon {
	public static final int FEATURE_TYPE_VISITOR = 1;
	
	public long id;
	public String code;
	public String description;
	public int couponType;
	public BigDecimal amount;
	public int months;
	public int days;
	public Date expiryDate;
	public int remainingUseCount;
	public int allowedUseCount;
	public long societyId;
	public int featureType;
	public Date featureEndDate;
	public BigDecimal maxBalance;
	public String mailTemplate;
	public long referSchemeId;
	public boolean oncePerSociety;
}

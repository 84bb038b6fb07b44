/*
 * Recurring billing setup for a society: frequency, iteration and run tracking, due date and day
 * of month, rounding and scale, late payment rules with a cap, visibility, tag filters and the
 * list of schedule items.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class SocietyBillSchedule implements Serializable {
	/**
	 * visibility holds one of these codes; 0, the int default, is BILL_VISIBILITY_ALL.
	 */
	public static final int BILL_VISIBILITY_ALL = 0;
	public static final int BILL_VISIBILITY_OWNER = 1;
	public static final int BILL_VISIBILITY_TENANT = 2;
	public static final int BILL_VISIBILITY_TAG = 3;
	
	
	/**
	 * maxLatePaymentType holds one of these; the default 0 is MAX_LATE_PAYMENT_NONE.
	 */
	public static final int MAX_LATE_PAYMENT_NONE = 0;
	public static final int MAX_LATE_PAYMENT_FIXED = 1;
	public static final int MAX_LATE_PAYMENT_PERCENT = 2;
	
	/**
	 * rounding holds one of these codes, 0 being ROUND_NONE.
	 */
	public static final int ROUND_NONE = 0;
	public static final int ROUND_HALF_UP = 1;
	public static final int ROUND_HALF_DOWN = 2;
	public static final int ROUND_UP = 3;
	public static final int ROUND_DOWN = 4;

	public long id;
	public long societyId;
	
	public String name;
	public String details;
	
	public PaymentFrequency scheduleFrequency;
	public int iterations;	
	public Date dayExecuted;
	public long runCount;
	
	public Date dueDate;
	
	
	
	public int dayOfMonth;
	public int rounding;
	public int scale;
	
	public boolean allowAdvance;
	
	public boolean hasLatePayment;
	public int graceDays;
	/**
	 * Deprecated single-rule fields; latePayments carries a list of LatePaymentConfig entries
	 * alongside them.
	 */
	@Deprecated
	public LatePaymentRule latePaymentRule;
	@Deprecated
	public BigDecimal latePaymentCharges;
	
	public BigDecimal maxLatePayment;
	public int maxLatePaymentType;
	
	public List<LatePaymentConfig> latePayments;
	
	public boolean paused;
	public int visibility;
	
	public long addedBy;
	public Date addedDate;
	
	public long modifiedBy;
	public Date modifiedOn;
	
	public List<SocietyBillScheduleItem> items;
	
	public boolean onlyAdvance;
	
	public List<Long> excludeTags;
	
	public String modifiedByName;
	
	public boolean onlinePayment;
	
	public Date latePaymentComputed;
	
	public long ownerViewTagId;
	public long tenantViewTagId;
	
	public boolean deleted;
	
	public boolean pendingRefresh;

}

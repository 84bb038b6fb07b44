/*
 * Serializable billing setup for a society: a named set of charge items plus late-payment
 * settings, grace days, rounding and scale, advance and online payment switches, a deleted flag
 * and run timestamps.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class SocietyPaymentImportConfig implements Serializable {
	public long id;
	public long societyId;
	public String name;
	public Date addedOn;
	public Date modifiedOn;
	public long addedBy;
	public long ownerViewTagId;
	public long tenantViewTagId;
	public int graceDays;
	public Date latePaymentComputed;
	public List<LatePaymentConfig> latePayments;
	/**
	 * Single-rule late-payment fields kept beside the latePayments list, which can hold several
	 * entries.
	 */
	@Deprecated
	public LatePaymentRule latePaymentRule;
	@Deprecated
	public BigDecimal latePaymentCharges;
	
	public BigDecimal maxLatePayment;
	public int maxLatePaymentType;
	public boolean allowAdvance;
	public boolean hasLatePayment;
	public boolean onlinePayment;
	public boolean deleted;
	public int rounding;
	public int scale;
	public String details;
	public Date lastExecutedOn;
	public int visibility;
	
	/**
	 * Charge items of this setup; null until set.
	 */
	public List<SocietyPaymentImportConfigItem> items;
}

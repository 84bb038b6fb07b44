/*
 * One charge line of a bill schedule: ledger, amount, GST and late payment settings, tag and
 * allocation filters, area bounds and a building link, with a calculation type code.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class SocietyBillScheduleItem implements Serializable {
	/**
	 * Calculation types start at 1, so an unset calculationType of 0 matches none of them.
	 */
	public static final int CalculationTypeFixed = 1;
	public static final int CalculationTypeApartmentArea = 2;
	public static final int CalculationTypeMetered = 3;
	public static final int CalculationTypeFlatAttrib = 4;
	
	public long id;
	
	public long scheduleId;
	
	public String name;
	public long ledgerId;
	
	public BigDecimal amount;
	
	public boolean applyGST;
	public BigDecimal sgstCharges;
	public BigDecimal cgstCharges;
	
	public BigDecimal latePaymentCharges;
	public LatePaymentRule latePaymentRule;
	
	public long groupId;
	
	public long serviceId;

	public long includeTagId;
	public long excludeTagId;
	
	public boolean enableAllocationBased;
	public ApartmentAllocationStatus allocationStatus;
	
	public int calculationType;
	
	public boolean resetSource;
	
	public int areaMax;
	public int areaMin;
	
	public long buildingId;
}

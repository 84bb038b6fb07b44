package com.branenex.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * Income for one facility, current and previous, an amount trend, pending total and booking count.
 */
public class FacilitySummary {
	public long facilityId;
	public String facilityName;
	public BigDecimal facilityIncomeCurrent;
	public BigDecimal facilityIncomePrevious;
	public List<AmountInterval> facilityIncomeTrend;
	public BigDecimal totalFacilityPendingAmount;
	public int facilityBookingCount;
}

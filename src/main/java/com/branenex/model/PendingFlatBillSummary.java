/*
 * Unpaid bill totals for one apartment: total, advances and payable as BigDecimal, the bill count,
 * and the latest bill id.
 */
package com.branenex.model;

import java.math.BigDecimal;

public class PendingFlatBillSummary {
	public Apartment apartment;
	public BigDecimal total;
	public BigDecimal advances;
	public BigDecimal payable;
	public int billCount;
	public long lastBillId;
}

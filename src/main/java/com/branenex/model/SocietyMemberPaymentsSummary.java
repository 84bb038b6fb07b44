/*
 * Groups a member's bill history, pending and advance bills, remaining advance buckets and
 * discounts with totals of dues and adjustable advances.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.List;

public class SocietyMemberPaymentsSummary {
	public List<SocietyBill> history;
	public List<AdvancePaymentBucket> remainingAdvances;
	public BigDecimal totalDues;
	public BigDecimal adjustableAdvances;
	public List<SocietyBill> pending;
	public List<FlatDiscount> discounts;
	public List<SocietyBill> advances;
	
}

package com.branenex.model;

import java.math.BigDecimal;

/**
 * Expense counts and totals for pending, completed and cancelled, plus purchase and vendor counts.
 */
public class ExpenseSummary {
	public int pending;
	public int completed;
	public int cancelled;
	public BigDecimal pendingAmount;
	public BigDecimal completedAmount;
	public BigDecimal cancelledAmount;
	public int purchases;
	public int vendors;
}

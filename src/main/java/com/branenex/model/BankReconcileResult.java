/*
 * Result of a bank reconciliation over a date range: an opening balance, pending and settled
 * entries, and the bills and expense orders that are mismatched or missing.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BankReconcileResult {
	public BigDecimal openingBalance;
	public Date startDate;
	public Date endDate;
	public List<BankReconcileEntry> pending;
	public List<BankReconcileEntry> settled;
	public List<SocietyBill> mismatchedBills;
	public List<SocietyBill> missingBills;
	public List<ExpenseOrder> mismatchedExpenses;
	public List<ExpenseOrder> missingExpenses;

	/**
	 * All six lists start empty so callers can add to them at once; openingBalance and both dates
	 * stay null until set.
	 */
	public BankReconcileResult() {
		this.pending = new ArrayList<BankReconcileEntry>();
		this.settled = new ArrayList<BankReconcileEntry>();
		this.mismatchedBills = new ArrayList<SocietyBill>();
		this.missingBills = new ArrayList<SocietyBill>();
		this.mismatchedExpenses = new ArrayList<ExpenseOrder>();
		this.missingExpenses = new ArrayList<ExpenseOrder>();
	}
}

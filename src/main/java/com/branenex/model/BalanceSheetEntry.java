/*
 * One balance sheet row with this year's and last year's amounts, a depth, a prefix and a parent
 * id.
 */
package com.branenex.model;

import com.branenex.utils.PaymentUtils;

import java.math.BigDecimal;

public class BalanceSheetEntry {
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_SUB_HEADER = 1;
	public static final int TYPE_LEDGER = 2;

	public long referenceId;
	public int depth;
	public String spacePrefix;
	public String name;
	public BigDecimal amount;
	public BigDecimal amountLastYear;
	public boolean doNotFormat;
	public long parentId;
	/**
	 * Holds TYPE_HEADER, TYPE_SUB_HEADER or TYPE_LEDGER (0 to 2); a new entry starts as a header.
	 */
	public int type;

	/**
	 * Both amounts start at PaymentUtils.AmountZero rather than null, so sums need no null checks.
	 */
	public BalanceSheetEntry() {
		this.amount = PaymentUtils.AmountZero;
		this.amountLastYear = PaymentUtils.AmountZero;
	}
}

/*
 * One line of a bank reconciliation: the flat, amount and closing figure, an income flag, document
 * numbers, payer, date and the record it points to.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

public class BankReconcileEntry {
	public static final int REF_FLAT_BILL = 0;
	public static final int REF_FLAT_BILL_GROUP = 1;
	public static final int REF_PURCHASE = 2;
	public static final int REF_CONTRA = 3;
	public static final int REF_PAYOUT = 4;

	public long flatId;
	public String flatNo;
	public String description;
	public BigDecimal amount;
	public BigDecimal closing;
	public boolean income;
	public String receiptNo;
	public String invoiceNo;
	public String txnNumber;
	public String paidByName;
	public Date txnDate;
	/**
	 * One of the REF_ codes 0 to 4 declared above; it tells which kind of record referenceId
	 * names.
	 */
	public int referenceType;
	public long referenceId;
}

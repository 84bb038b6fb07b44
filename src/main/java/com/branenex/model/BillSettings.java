/*
 * Holds one society's billing settings, keyed by societyId and carrying no logic. It covers number
 * formats for invoices, receipts and credits (prefix, digit count, suffix) with their next
 * counters, and tax ids with switches. It also holds payment, advance and reminder rules, footers
 * and expense approval flags. It is Serializable, so it can go through Java serialization. Unset
 * String and BigDecimal fields are null, and unset primitives are 0 or false.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class BillSettings implements Serializable {
	/**
	 * Dues options as plain int codes 0, 1 and 2; no field here is typed to them, so any int can
	 * be stored.
	 */
	public static final int INVOICE_DUES_NONE = 0;
	public static final int INVOICE_DUES_ALL = 1;
	public static final int INVOICE_DUES_CREATOR = 2;
	
	public long societyId;
	public String invoicePrefix;
	public int invoiceDigits;
	public String invoiceSuffix;
	public String receiptPrefix;
	public int receiptDigits;
	public String receiptSuffix;
	public String creditPrefix;
	public int creditDigits;
	public String creditSuffix;
	public String gstNumber;
	public String panNo;
	public boolean enableGst;
	public boolean enablePan;
	public boolean enableTds;
	public boolean allowPartial;
	public long nextInvoiceId;
	public long nextReceiptId;
	public long nextCreditId;
	public int allowPayModes;
	public String invoiceFooter;
	public String receiptFooter;
	public long billFormatId;
	public String paytmUrl;
	public BigDecimal defaulterMin;
	public int duesType;
	public int defaulterInvoice;
	public String lateItemName;
	public boolean duesExpanded;
	public String mobikwikId;
	public boolean allowUpdateOnline;
	public boolean noInvoiceAdvance;
	public boolean noAdvanceSettle;
	public boolean noAnyAdvance;
	public int reminderFrequency;
	public boolean shrinkBillItems;
	public long billIconId;
	public int expenseApproval;
	public boolean salaryApproval;
	public boolean rejectedExpense;
	public boolean selfExpense;
	public boolean legacyBilling;
	public String tanNo;
	public int nextStaffId;
	public String clearDuesFooter;
}

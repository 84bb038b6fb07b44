/*
 * Serializable expense record for a society, a purchase or a salary by type code. It holds invoice
 * and slip references, vendor identity with PAN and GSTIN, a note and a status. It also holds line
 * items, approver decisions, payments, attachment file ids, and a TDS rate with amount, config id
 * and name. List and BigDecimal fields stay null until assigned.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class ExpenseOrder implements Serializable {
	public static final int TYPE_PURCHASE = 0;
	public static final int TYPE_SALARY = 1;
	/**
	 * Status codes 0 to 6 are plain ints in list order; nothing here limits status to them or
	 * orders moves between them.
	 */
	public static final int STATUS_PendingApproval = 0;
	public static final int STATUS_Approved = 1;
	public static final int STATUS_NotApproved = 2;
	public static final int STATUS_Rejected = 3;
	public static final int STATUS_PendingPayment = 4;
	public static final int STATUS_Completed = 5;
	public static final int STATUS_Cancelled = 6;
	
	public long id;
	public long societyId;
	public int type;
	public String invoiceNo;
	public Date invoiceDate;
	public String vendor;
	public long vendorId;
	public String vendorPan;
	public String vendorGstin;
	public String vendorAddress;
	public String note;
	public long addedBy;
	public Date addedOn;
	public int status;
	public List<SocietyBillItem> items;
	public String slipNo;
	public Date slipDate;
	public List<ExpenseApprover> approvers;
	public List<PaymentDetails> payments;
	public List<Long> attachments;
	public BigDecimal tds;
	public BigDecimal tdsAmount;
	public long tdsConfigId;
	public String tdsName;
}

/*
 * Serializable bill with its line items, invoice, payer, payment, payout, refund, verification and
 * due-date data, plus bit flags for allowed payment modes and a visibility code.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class SocietyBill implements Serializable {
	/**
	 * Payment modes are single bits so several can be OR-ed into allowPayModes and tested with a
	 * mask; for example PAY_MODE_PG | PAY_MODE_UPI is 0x9.
	 */
	public static final int PAY_MODE_PG = 0x1;
	public static final int PAY_MODE_PAYTM = 0x2;
	public static final int PAY_MODE_MANUAL = 0x4;
	public static final int PAY_MODE_UPI = 0x8;
	
	/**
	 * Works out to 0xFFF0 | 0x1 | 0x2 | 0x4 = 0xFFF7.
	 */
	public static final int PAY_MODE_ALL = 0xFFF0 | PAY_MODE_PG | PAY_MODE_PAYTM | PAY_MODE_MANUAL;
	
	/**
	 * visibility holds one of these; the default 0 is VISIBLE_ALL.
	 */
	public static final int VISIBLE_ALL = 0;
	public static final int VISIBLE_OWNER = 1;
	public static final int VISIBLE_TENANT = 2;
	
	public long id;
	public long version;
	public long instanceId;
	public long societyId;
	
	public long flatSocietyId;
	
	public String invoiceNumber;
	public String invoiceTo;
	
	public Date invoiceDate;
	
	public boolean advance;
	public long receivedBankId;
	
	public Date latePaymentComputed;
		
	public long creatorId;
	public short creatorCode;
	
	public long apartmentId;
	public long referenceId;
	public short referenceCode;
	
	public boolean partial;
	public BigDecimal partialAmt;
	
	public long paidBy;
	public String paidByName;
	public Date paidOn;
	public long paymentGroupId;
	public PaymentMode paymentMode;
	
	public BigDecimal payoutAmount1;
	public BigDecimal payoutAmount2;
	public boolean pendingPayout;
	public Date payoutDate;
	public BigDecimal gatewayFee;
	
	public String bank;
	public String accountNo;
	public String referenceNo;
	
	public String comment;
	
	public boolean doNotNotify;
	
	public int visibility;
	
	public BigDecimal refundedAmt;
	public List<SocietyBillItem> items;
	
	public Date dueDate;
	public Date lastReminder;
	public Date verifiedOn;
	
	public long verifiedBy;
	
	public long requestedBy;
	
	public String verificationComment;
	public Date addedOn;
	public String receiptNumber;
	/**
	 * Bit set of PAY_MODE_ values; 0 means no bit is set.
	 */
	public int allowPayModes;
	public Date modifiedOn;
	public PaymentFrequency paymentFrequency;
	public short status;
}

/*
 * Serializable batch of payments made together for one apartment, with childPayments listing the
 * ids of the payments in it. It holds the shared payer, mode, reference, receipt and bank fields,
 * a short status, the advances and gateway fee, who entered and verified it, and payout tracking
 * fields.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class PaymentGroup implements Serializable {

	public long id;
	public long apartmentId;
	public long verifiedBy;
	public Date verifiedOn;
	public long dataEntryBy;
	public Date paidOn;
	public long paidBy;
	public String paidByName;
	public PaymentMode paymentMode;
	public String referenceNo;
	public String receiptNumber;
	public BigDecimal gatewayFee;
	public String comment;
	public String bank;
	public String accountNo;
	public short status;
	public BigDecimal advances;
	public boolean doNotNotify;
	public List<Long> childPayments;
	public long societyId;
	public long receivedBankId;
	public int allowPayModes;
	public boolean pendingPayout;
	public Date payoutDate;
	public BigDecimal payoutAmount1;
	public String verificationComment;
}

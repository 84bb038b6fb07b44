/*
 * Serializable record of one payment by a member toward a target chosen by targetType and
 * targetId. It holds the amount and discount, the paid and paid-till dates, the payment mode with
 * bank, account, reference and voucher details, and who verified it, when, and with what comment.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class PaymentDetails implements Serializable {

	public long id;
	public String receiptNo;
	public long memberId;
	public short targetType;
	public long targetId;
	public String memberName;
	public BigDecimal amount;
	public BigDecimal discount;
	public long addedBy;
	public Date addedOn;
	public Date paidTill;
	public Date paidOn;
	public PaymentMode paymentMode;
	public String accountNo;
	public long verifiedBy;
	public String verifiedByName;
	public Date verifiedOn;
	public String verifyComment;

	public long societyBankId;

	public String bank;
	public String referenceNo;
	public String voucherNo;
}

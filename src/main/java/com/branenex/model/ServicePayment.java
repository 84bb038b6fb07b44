/*
 * Plain record of one service payment: society, amount with a separate GST amount, mode, status,
 * creator, receipt number and comment, all as public mutable fields.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

public class ServicePayment {
	public long id;
	
	public long societyId;
	public long infoId;
	
	public BigDecimal amount;
	
	public Date createdOn;
	
	public PaymentMode mode;
	public PaymentStatus status;
	
	public BigDecimal gstAmount;
	
	public long createdBy;
	
	public String receiptNo;
	
	public String comment;
}

/*
 * Serializable input about dues for one flat in a society. totalAmount starts at zero rather than
 * null so it can be added to directly, and the latest bill is kept both by id and as an object.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class PaymentReminderRequest implements Serializable {

	public long societyId;
	public long flatId;
	public BigDecimal totalAmount = BigDecimal.ZERO;
	public Date lastInvoiceDate;
	public long lastBillId;
	public SocietyBill lastBill;
}

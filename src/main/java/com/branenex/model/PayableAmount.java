/*
 * Money a payer owes or holds in advance, with each amount given both as is and in a NoDisc form,
 * plus totalPending and two paid-up dates. All fields are BigDecimal or Date and start null.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

public class PayableAmount {

	public BigDecimal pending;
	public BigDecimal advance;
	public BigDecimal latePayment;
	public BigDecimal advancePerInstance;
	public BigDecimal advanceNoDisc;
	public BigDecimal pendingNoDisc;
	public BigDecimal latePaymentNoDisc;

	public Date paidTill;
	public Date lastPaidUpTo;
	public BigDecimal totalPending;
}

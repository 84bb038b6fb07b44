/*
 * Totals for one schedule's current instance, split by payment method into bank transfer, cash,
 * cheque and online. It also holds the pending and received amounts, the overall pending total,
 * and the schedule's runs.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class ScheduleSummary {

	public long scheduleId;
	public String name;
	public PaymentFrequency scheduleFrequency;
	public BigDecimal bankTransferTotalCurrent;
	public BigDecimal cashTotalCurrent;
	public BigDecimal chequeTotalCurrent;
	public BigDecimal onlineTotalCurrent;
	public BigDecimal pendingAmountCurrent;
	public BigDecimal receivedAmountCurrent;
	public BigDecimal totalPending;
	public Date instance;
	public List<ScheduleRun> runs;
}

package com.branenex.model;

import java.math.BigDecimal;

/**
 * Cash amount for one ledger, with its id and name.
 */
public class CashSummary {
	public long ledgerId;
	public String name;
	public BigDecimal amount;
}

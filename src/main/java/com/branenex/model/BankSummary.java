/*
 * Bank name, account number, amount and ledger id for one bank account.
 */
package com.branenex.model;

import java.math.BigDecimal;

public class BankSummary {

	public String bankName;
	public String accountNo;
	public BigDecimal amount;
	public long ledgerId;
}

/*
 * Holds the figures for an accounts summary: income and expense trends as AmountInterval lists,
 * current and previous totals, cash and bank breakdowns with their totals, and per-ledger trends.
 * There is no logic, and every field starts null until a caller fills it.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.List;

public class AccountsSummaryData {
    public List<AmountInterval> actualIncomeTrend;
    public List<AmountInterval> actualExpenseTrend;
    public BigDecimal actualIncomeCurrent;
    public BigDecimal actualExpenseCurrent;
    public BigDecimal actualIncomePrevious;
    public BigDecimal actualExpensePrevious;
    public List<CashSummary> cashInHand;
    public List<BankSummary> cashAtBank;
    public BigDecimal cashTotal;
    public BigDecimal bankTotal;
    public List<LedgerTrends> actualIncomeLedgerTrend;
    public List<LedgerTrends> actualExpenseLedgerTrend;
}

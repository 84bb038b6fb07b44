/*
 * Current and previous totals of one ledger, with its amounts per interval.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.List;

public class LedgerTrends {
  public long ledgerId;
  public String ledgerName;
  public BigDecimal currentTotal;
  public BigDecimal previousTotal;
  public List<AmountInterval> trends;
}

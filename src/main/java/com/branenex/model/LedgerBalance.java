package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Debit and credit totals of one ledger for one financial year.
 */
public class LedgerBalance implements Serializable {
  public BigDecimal debit;
  public BigDecimal credit;
  public int financialYear;
  public long ledgerId;
  public long folderId;
  // trial balance of the first day of the year.
  public BigDecimal openingBalance;
}

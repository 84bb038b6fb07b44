package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Change to a license; transactionType picks AddAmount or SetDate and decides whether amount or
 * validTill applies.
 */
public class LicenseTransaction {
  // this amount does not set "amount" but only adds a certain amount to the current licensing.
  public static final int AddAmount = 0;
  // this option explicitly sets the license validTill date.
  public static final int SetDate = 1;
  public BigDecimal amount;
  public Date validTill;
  public int maxFlats;
  // 0: add amount, 1: set date.
  public int transactionType;
}

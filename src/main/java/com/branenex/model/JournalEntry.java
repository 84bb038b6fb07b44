/*
 * One accounting journal entry for a society: an amount posted between a debit ledger and a credit
 * ledger given by id, with narration, attachments, transaction date and a reference to a source
 * entry and item.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class JournalEntry implements Serializable {
  /**
   * Sub-type codes numbered 0 to 3, with 0 for none.
   */
  public static final int SubTypeNone = 0;
  public static final int SubTypePartial = 1;
  public static final int SubTypePayment = 2;
  public static final int SubTypeRefund = 3;

  /**
   * Entry type codes numbered 0 to 3, with 0 for none; entryType is a plain int, so it can hold
   * any value.
   */
  public static final int TypeNone = 0;
  public static final int TypeSocietyBill = 1;
  public static final int TypePurchaseOrder = 2;
  public static final int TypeAdvanceRefund = 3;

  public long id;
  public long societyId;
  public long groupId;
  public int subType;
  public long subTypeId;
  public long addedBy;
  public Date addedOn;
  public long ledgerDebit;
  public long ledgerCredit;
  public String narration;
  public List<Long> attachments;
  public Date transactionDate;
  public int entryType;
  public long entryId;
  public long entryItemId;
  public BigDecimal amount;
}

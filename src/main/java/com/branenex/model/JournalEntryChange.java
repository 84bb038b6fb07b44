/*
 * A snapshot of a journal entry's posting data, made when the entry changes, with a history text
 * and who changed it and when.
 */
package com.branenex.model;

import java.math.BigDecimal;
import java.util.Date;

public class JournalEntryChange {
  public long id;
  public long journalEntryId;
  public long societyId;
  public long addedBy;
  public Date addedOn;
  public long ledgerDebit;
  public long ledgerCredit;
  public String narration;
  public Date transactionDate;
  public int entryType;
  public long entryId;
  public long entryItemId;
  public String history;
  public BigDecimal amount;
  public long changedBy;
  public Date changedOn;

  public JournalEntryChange() {
  }

  /**
   * Copies the entry's id into journalEntryId and leaves this change's own id at 0. It does not
   * copy groupId, subType, subTypeId or attachments. It leaves history, changedBy and changedOn
   * unset for the caller to fill. The Date objects are shared with the entry.
   */
  public JournalEntryChange(final JournalEntry entry) {
    this.journalEntryId = entry.id;
    this.societyId = entry.societyId;
    this.addedBy = entry.addedBy;
    this.addedOn = entry.addedOn;
    this.ledgerDebit = entry.ledgerDebit;
    this.ledgerCredit = entry.ledgerCredit;
    this.narration = entry.narration;
    this.transactionDate = entry.transactionDate;
    this.entryType = entry.entryType;
    this.entryId = entry.entryId;
    this.entryItemId = entry.entryItemId;
    this.amount = entry.amount;
  }
}

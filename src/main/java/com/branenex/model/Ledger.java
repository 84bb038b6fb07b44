/*
 * An account ledger in a society's books, placed in a group by groupId. It refers to receivable,
 * payable and pgReceivable ledgers by id, and links to another item by linkType and linkId.
 */
package com.branenex.model;

import java.io.Serializable;
import java.util.Date;

public class Ledger implements Serializable {
  public long id;
  public long groupId;
  public String name;
  public String description;
  public long societyId;
  public long receivableId;
  public long payableId;
  public long pgReceivableId;
  public Date createdOn;
  /**
   * Deprecated; typeCode holds the int form, which LedgerTypeCodes.toLedgerType maps back to this
   * enum, turning unknown codes into None.
   */
  @Deprecated
  public LedgerType type;
  public int typeCode;
  public boolean canDelete;
  public LedgerLinkType linkType;
  public long linkId;
}

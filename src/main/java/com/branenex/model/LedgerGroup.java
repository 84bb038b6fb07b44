/*
 * A node in a tree of ledger groups, linked by parentId, with a balance-sheet category and display
 * order.
 */
package com.branenex.model;

import java.io.Serializable;

public class LedgerGroup implements Serializable {
  public long id;
  public long parentId;
  public String name;
  public BalanceSheetCategory bsCategory;
  public boolean collapsed;
  public int itemOrder;
}

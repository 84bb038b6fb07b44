/*
 * Prices a metered item for the band of units set by minUnits and maxUnits.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class MeteredItemCondition implements Serializable {
  public long id;
  public long itemId;
  public int minUnits;
  public int maxUnits;
  public BigDecimal price;
}

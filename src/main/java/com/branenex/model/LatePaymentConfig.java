/*
 * A late-payment charge setting: a rule, day and month offsets and a charge amount.
 */
package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class LatePaymentConfig implements Serializable {
  public long id;
  public LatePaymentRule rule;
  public int dayOffset;
  public int monthOffset;
  public BigDecimal charges;
}

package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Serializable discount as applied to a flat: the rule id and object, rate, months, kind, base
 * amount and computed discount.
 */
public class FlatDiscount implements Serializable {
	public long discountId;
	public String name;
	public String description;
	public int months;
	public int discType;
	public BigDecimal discount;
	public BigDecimal computedDiscount;
	public Discount config;
	public BigDecimal amount;
}

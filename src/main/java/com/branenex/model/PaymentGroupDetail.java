package com.branenex.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Group with computed totals; payableAmount equals amount after advances are subtracted.
 */
public class PaymentGroupDetail implements Serializable {

	public PaymentGroup group;
	public BigDecimal amount;
	public BigDecimal adjustedAmount;
	/**
	 * Subtracted Amount after adjusting advances
	 */
	public BigDecimal payableAmount;
	public int itemCount;
	/*
	 * Optional properties. Can be null
	 */
	public List<SocietyBill> bills;

	/**
	 * Optional properties. Can be null.
	 */
	public List<String> limitedItems;
}

/*
 * Int codes for a payment item's category: 0 is Primary and 1 is LatePayment.
 */
package com.branenex.model;

public class PaymentItemCategory {
	public static final int Primary = 0;
	public static final int LatePayment = 1;
}

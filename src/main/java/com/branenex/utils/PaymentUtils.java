package com.branenex.utils;

import java.math.BigDecimal;

/**
 * Amount helpers shared by the model and the screens.
 */
public class PaymentUtils {
	/**
	 * Zero with two decimal places, the scale in which amounts are kept.
	 */
	public static final BigDecimal AmountZero = BigDecimal.ZERO.setScale(2);
}

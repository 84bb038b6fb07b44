/*
 * Repeat intervals for scheduled payments, from a single Once up to Yearly.
 */
package com.branenex.model;

public enum PaymentFrequency {
	Once, Daily, Monthly, BiMonthly, Quarterly, HalfYearly, Yearly
}

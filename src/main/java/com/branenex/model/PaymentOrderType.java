/*
 * What an order pays for: a license, a society, a payment group, or SMS credits.
 */
package com.branenex.model;

public enum PaymentOrderType {
	License, Society, PaymentGroup, BuySms
}

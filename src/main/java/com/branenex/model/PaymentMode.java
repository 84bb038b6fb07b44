/*
 * Ways a payment can be made. None comes first, so its ordinal is 0.
 */
package com.branenex.model;

public enum PaymentMode {
	None, Cash, Cheque, BankTransfer, OnlinePayment, AdvancePayment, Coupon, Paytm, Mobikwik, UPI, Ledger
}

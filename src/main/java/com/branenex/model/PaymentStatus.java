/*
 * Deprecated enum of payment states; PaymentStatusCode converts between it and short codes.
 */
package com.branenex.model;

@Deprecated
public enum PaymentStatus {
	Pending, Paid, PendingVerification, Approved, Rejected, Failed, Cancelled, Refunded
}

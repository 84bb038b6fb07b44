/*
 * Short codes 0 to 7 for payment states, with toCode and toType converting to and from the
 * deprecated PaymentStatus enum. Each constant maps to the code of the same name in both
 * directions, so a round trip keeps the value. Only null, unknown codes and any unmatched constant
 * are folded into Pending.
 */
package com.branenex.model;

public class PaymentStatusCode {
	public static final short Pending = 0;
	public static final short Paid = 1;
	public static final short PendingVerification = 2;
	public static final short Approved = 3;
	public static final short Rejected = 4;
	public static final short Failed = 5;
	public static final short Cancelled = 6;
	public static final short Refunded = 7;

	/**
	 * A null status returns Pending (0), and so would any constant the switch does not list.
	 */
	public static short toCode(PaymentStatus status) {
		if (status == null) {
			return Pending;
		}
		switch (status) {
		case Paid:
			return Paid;
		case PendingVerification:
			return PendingVerification;
		case Approved:
			return Approved;
		case Rejected:
			return Rejected;
		case Failed:
			return Failed;
		case Cancelled:
			return Cancelled;
		case Refunded:
			return Refunded;
		case Pending:
		default:
			return Pending;
		}
	}

	/**
	 * A code outside 0 to 7, such as -1 or 8, falls to PaymentStatus.Pending. So toCode(toType(8))
	 * is 0 and the original code is lost.
	 */
	public static PaymentStatus toType(short status) {
		switch (status) {
		case Pending:
			return PaymentStatus.Pending;
		case Paid:
			return PaymentStatus.Paid;
		case PendingVerification:
			return PaymentStatus.PendingVerification;
		case Approved:
			return PaymentStatus.Approved;
		case Rejected:
			return PaymentStatus.Rejected;
		case Failed:
			return PaymentStatus.Failed;
		case Cancelled:
			return PaymentStatus.Cancelled;
		case Refunded:
			return PaymentStatus.Refunded;
		default:
			return PaymentStatus.Pending;
		}
	}
}

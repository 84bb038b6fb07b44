/*
 * Converts the deprecated PaymentCreatorType enum to and from the short codes 0 to 6. toCode sends
 * null to None. toType sends None and any unknown code to Schedule, because the enum has no None.
 * A round trip therefore keeps the value only for the six real creators.
 */
package com.branenex.model;

public class PaymentCreatorCode {

	public static final short None = 0;
	public static final short Schedule = 1;
	public static final short Facility = 2;
	public static final short User = 3;
	public static final short ImportConfig = 4;
	public static final short Refund = 5;
	public static final short PaidPartial = 6;

	/**
	 * Each enum constant has a matching case, so the default branch is reached only if the enum
	 * gains a constant. A null creator gives None, which is 0.
	 */
	public static short toCode(PaymentCreatorType creator) {
		if (creator == null) {
			return None;
		}
		switch (creator) {
		case Schedule:
			return Schedule;
		case Facility:
			return Facility;
		case User:
			return User;
		case ImportConfig:
			return ImportConfig;
		case Refund:
			return Refund;
		case PaidPartial:
			return PaidPartial;
		default:
			return None;
		}
	}

	/**
	 * An unknown code such as 9, and None as well, both fall through to
	 * PaymentCreatorType.Schedule. So toCode(toType(0)) gives 1, not 0.
	 */
	public static PaymentCreatorType toType(short creator) {
		switch (creator) {
		case Schedule:
			return PaymentCreatorType.Schedule;
		case Facility:
			return PaymentCreatorType.Facility;
		case ImportConfig:
			return PaymentCreatorType.ImportConfig;
		case User:
			return PaymentCreatorType.User;
		case Refund:
			return PaymentCreatorType.Refund;
		case PaidPartial:
			return PaymentCreatorType.PaidPartial;
		case None:
		default:
			return PaymentCreatorType.Schedule;
		}
	}
}

package com.branenex.model;

/**
 * Represents the creator of the Payment instance
 *
 */
@Deprecated
public enum PaymentCreatorType {
	/**
	 * Deprecated in favour of PaymentCreatorCode shorts; keep both in step when adding a creator.
	 */
	Schedule, Facility, User, ImportConfig, Refund, PaidPartial
}

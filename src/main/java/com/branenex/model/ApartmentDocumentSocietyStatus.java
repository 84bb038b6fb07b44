/*
 * The four values ApartmentDocument uses for its society verification status.
 */
package com.branenex.model;

public enum ApartmentDocumentSocietyStatus {
	NotRequired, Pending, Approved, Rejected
}

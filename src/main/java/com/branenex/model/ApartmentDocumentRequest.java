/*
 * Identifies a unit and society, a document type, a document expiry and an added date.
 */
package com.branenex.model;

import java.util.Date;

public class ApartmentDocumentRequest {
	public long id;
	public long apartmentId;
	public long societyId;
	public ApartmentDocumentType type;
	public Date documentExpiry;
	public Date addedDate;
}

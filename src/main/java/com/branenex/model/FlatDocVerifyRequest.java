package com.branenex.model;

import java.util.Date;

/**
 * Request to verify a flat document: ids, type, flat number, requester, time and an optional
 * document.
 */
public class FlatDocVerifyRequest {
	public long id;
	public long societyId;
	public long apartmentId;
	public long documentId;
	public Date requestedDate;
	public ApartmentDocumentType documentType;
	public String flatNo;
	public long requestedBy;
	public String requestedByName;
	@Optional
	public ApartmentDocument document;
}

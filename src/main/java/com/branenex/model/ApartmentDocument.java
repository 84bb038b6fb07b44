/*
 * Record of a document filed for a unit and society: its type, scope, stored file, validity window
 * and the society's verification status, comment, verifier and time. There is no logic; validFrom
 * and validTill are not checked against each other here.
 */
package com.branenex.model;

import java.util.Date;

public class ApartmentDocument {
	public long id;
	public long apartmentId;
	public long societyId;
	public ApartmentDocumentType type;
	public String otherType;
	public String fileName;
	public long fileId;
	public Date addedDate;
	public long addedBy;
	public Date validFrom;
	public Date validTill;
	public String description;
	public Date societyVerifiedOn;
	public ApartmentDocumentScope scope;
	public ApartmentDocumentSocietyStatus societyVerificationStatus;
	public String societyVerificationComment;
	public long societyVerifiedBy;

}

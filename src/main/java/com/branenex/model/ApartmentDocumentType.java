/*
 * The three document types used by ApartmentDocument and ApartmentDocumentRequest.
 */
package com.branenex.model;

public enum ApartmentDocumentType {
    RentAgreement,
    PoliceVerification,
    Other
}

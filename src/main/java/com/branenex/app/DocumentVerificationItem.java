/*
 * Wraps a flat document verification request as a RequestState entry: kind code 2, the request
 * time in milliseconds, a drawable resource, a title built from the document type and flat number,
 * and a line naming who uploaded it.
 */
package com.branenex.app;

import com.branenex.model.ApartmentDocumentType;
import com.branenex.model.FlatDocVerifyRequest;

class DocumentVerificationItem extends RequestState {
    private FlatDocVerifyRequest request;

    DocumentVerificationItem(FlatDocVerifyRequest request) {
        this.code = 2;
        this.timestamp = request.requestedDate.getTime();
        this.count = R.drawable.document_verification;
        this.request = request;
        // Only these two document types set message; any other type leaves it unassigned here.
        if (request.documentType == ApartmentDocumentType.RentAgreement) {
            this.message = "Rent Agreement - " + request.flatNo;
        } else if (request.documentType == ApartmentDocumentType.PoliceVerification) {
            this.message = "Police Verification - " + request.flatNo;
        }
        this.label = request.requestedByName + " uploaded document for verification.";
    }

    FlatDocVerifyRequest getRequest() {
        return request;
    }
}

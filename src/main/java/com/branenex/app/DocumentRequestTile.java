/*
 * Turns an ApartmentDocumentRequest into a RequestState tile about police verification. The
 * constructor fills the inherited code, timestamp, label, message and count fields once. The
 * message and drawable depend on whether the request has an expiry date and whether that date has
 * passed.
 */
package com.branenex.app;

import android.text.format.DateUtils;

import com.branenex.model.Apartment;
import com.branenex.model.ApartmentDocumentRequest;

import java.util.Date;

class DocumentRequestTile extends RequestState {
    private ApartmentDocumentRequest request;

    DocumentRequestTile(ApartmentDocumentRequest request, Apartment flat) {
        this.code = 5;
        // The timestamp is the time of construction, not a time taken from the request.
        this.timestamp = (new Date()).getTime();
        this.request = request;

        this.label = "As per society policy you need to submit copy of police verification for " +
                (flat != null ? flat.shortName : "[Flat Not Found]") +
                ". Click this tile to upload soft copy of police verification";

        // A null expiry selects the request message and the document_request drawable; here count
        // holds a drawable resource.
        if (request.documentExpiry == null) {
            this.message = "Need Police Verification";
            this.count = R.drawable.document_request;
        } else {
            Date now = new Date();
            // An expiry before now selects the expired message. Any expiry from now on selects the
            // "expire soon" message. Both cases use document_expiry.
            if (request.documentExpiry.compareTo(now) < 0) {
                this.message = "Police verification expired";
                this.count = R.drawable.document_expiry;
            } else {
                this.message = "Police verification will expire soon";
                this.count = R.drawable.document_expiry;
            }

            // A relative phrase at day granularity, added to the label on a new line.
            CharSequence remaining = DateUtils.getRelativeTimeSpanString(request.documentExpiry.getTime(), now.getTime(), DateUtils.DAY_IN_MILLIS);
            this.label += "\nExpiry Date: " + remaining;
        }
    }

    ApartmentDocumentRequest getRequest() {
        return request;
    }
}

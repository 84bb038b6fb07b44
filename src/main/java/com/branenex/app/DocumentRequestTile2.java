/*
 * Builds a tile state for a rent-agreement request on a flat, filling the code, timestamp, label,
 * message and count fields it inherits. Count holds a drawable resource id. With no expiry date
 * the tile asks for an agreement; with an expiry date it reports it expired or expiring and adds a
 * relative expiry time to the label.
 */
package com.branenex.app;

import android.text.format.DateUtils;

import com.branenex.model.Apartment;
import com.branenex.model.ApartmentDocumentRequest;

import java.util.Date;

class DocumentRequestTile2 extends RequestState {
  private ApartmentDocumentRequest request;

  DocumentRequestTile2(ApartmentDocumentRequest request, Apartment apartment) {
    // The request must be non-null; the apartment may be null.
    code = 4;
    timestamp = new Date().getTime();
    this.request = request;
    label = "As per society policy you need to submit copy of rent agreement for "
        + (apartment != null ? apartment.shortName : "[Flat Not Found]")
        + ". Click this tile to upload soft copy of rent agreement";
    if (request.documentExpiry == null) {
      message = "Need rent agreement";
      count = R.drawable.document_request;
    } else {
      Date now = new Date();
      // An expiry before now counts as expired; any later expiry, however far off, gets the
      // expiring-soon message.
      if (request.documentExpiry.compareTo(now) < 0) {
        message = "Rent agreement expired";
        count = R.drawable.document_expiry;
      } else {
        message = "Rent agreement will expire soon";
        count = R.drawable.document_expiry;
      }
      // With a minimum resolution of one day, the span reads like "in 3 days" or "2 days ago"
      // rather than hours.
      CharSequence agreementExpirationTime = DateUtils.getRelativeTimeSpanString(request.documentExpiry.getTime(),
          now.getTime(), DateUtils.DAY_IN_MILLIS);
      label += "\nExpiry Date: " + agreementExpirationTime;
    }
  }

  ApartmentDocumentRequest getRequest() {
    return request;
  }
}

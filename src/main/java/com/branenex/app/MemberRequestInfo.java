/*
 * Adapts a member join request into a RequestState entry. The entry gets code 8, a timestamp, a
 * string-resource title, a multi-line label and a drawable id, which is stored in count. A
 * rejected request takes its time from rejectedOn and shows the society and the reason. A pending
 * one takes requestedOn and shows the society, plus the apartment when one is set.
 */
package com.branenex.app;

import android.content.Context;

import com.branenex.model.ManageSocietyMemberRequest;

class MemberRequestInfo extends RequestState {
    private ManageSocietyMemberRequest request;

    MemberRequestInfo(Context context, ManageSocietyMemberRequest request) {
        super();
        this.code = 8;
        this.request = request;
        String label;
        if (request.rejected) {
            this.timestamp = request.rejectedOn.getTime();
            this.message = context.getString(R.string.join_request_rejected_title);
            label = "Society: " + request.societyName;
            String rejectionMessage = request.rejectedReason;
            // A null or empty reason is shown as the fixed text "No reason given by management".
            if (rejectionMessage == null || rejectionMessage.isEmpty()) {
                label += "\nReason: No reason given by management";
            } else {
                label += "\nReason: " + rejectionMessage;
            }
            this.label = label;
            this.count = R.drawable.member_reject_request;
        } else {
            this.timestamp = request.requestedOn.getTime();
            this.message = context.getString(R.string.join_society_request_title);
            label = "Society: " + request.societyName;
            // The apartment line is added only for ids above zero. For example, an apartmentId of
            // 0 gives the label "Society: " plus the society name alone.
            if (request.apartmentId > 0) {
                label += "\nApartment: " + request.apartmentName;
            }
            this.label = label;
            this.count = R.drawable.member_add_request;
        }
    }

    ManageSocietyMemberRequest getRequest() {
        return this.request;
    }
}

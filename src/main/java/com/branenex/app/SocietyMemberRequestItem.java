/*
 * Turns a society member add or remove request into a display entry with a title, an icon resource
 * and detailed text. The constructor fills the inherited fields: code 1, the request time in
 * milliseconds, a title chosen by action, and label text built from the reason. Apartment requests
 * get an add or remove sentence naming the requester, the member and the apartment. Self requests
 * get the member's name plus optional apartment, e-mail, mobile and message lines.
 */
package com.branenex.app;

import android.content.Context;

import com.branenex.model.ManageMemberAction;
import com.branenex.model.ManageSocietyMemberRequest;
import com.branenex.model.ManageSocietyMemberRequestReason;

class SocietyMemberRequestItem extends RequestState {
    private ManageSocietyMemberRequest request;

    SocietyMemberRequestItem(Context context, ManageSocietyMemberRequest request) {
        code = 1;
        // requestedOn must be non-null; getTime gives milliseconds since the epoch.
        timestamp = request.requestedOn.getTime();
        this.request = request;
        if(request.manageAction == ManageMemberAction.ADD) {
            message = context.getString(R.string.society_member_add_request_title);
            count = R.drawable.member_add_request;
        }
        else {
            message = context.getString(R.string.society_member_remove_request_title);
            count = R.drawable.member_add_request;
        }
        // A reason other than Apartment or Self leaves label unset here.
        if(request.reason == ManageSocietyMemberRequestReason.Apartment)
            label = request.manageAction ==ManageMemberAction.ADD ?
                context.getString(R.string.society_member_add_request,
                    request.requestedByName, request.memberNameToManage, request.apartmentName,
                    DialogUtils.memberTypeLabel(context, request.apartmentMemberType,
                        request.subType)) :
                context.getString(R.string.society_member_remove_request,
                    request.requestedByName, request.memberNameToManage, request.apartmentName);
        else if(request.reason == ManageSocietyMemberRequestReason.Self) {
            label = context.getString(R.string.non_society_member_add_request,
                request.memberNameToManage);
            // Each optional part is appended only when present, and the e-mail, mobile and message
            // each go on a new line.
            if(request.apartmentId > 0 && request.apartmentName != null)
                label += context.getString(R.string.society_member_add_request_apartment,
                    DialogUtils.memberTypeLabel(context, request.apartmentMemberType,
                        request.subType), request.apartmentName);
            if(request.memberEmailToManage != null && !request.memberEmailToManage.isEmpty())
                label += "\nE-Mail: " + request.memberEmailToManage;
            if(request.memberMobile != null && !request.memberMobile.isEmpty())
                label += "\nMobile: " + request.memberMobile;
            if(request.message != null && !request.message.isEmpty())
                label += "\nMessage: " + request.message;
        }
    }

    ManageSocietyMemberRequest getRequest() {
        return request;
    }
}

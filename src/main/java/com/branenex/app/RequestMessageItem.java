/*
 * Maps a GenericRequestMessage onto RequestState fields. code is set to 11, the timestamp to the
 * current time, message to the request's title and label to its body. count is set to a drawable
 * resource chosen by the request type, and any type not listed leaves count unchanged. The
 * original request is kept for getRequest.
 */
package com.branenex.app;

import com.branenex.model.GenericRequestMessage;

import java.util.Date;

class RequestMessageItem extends RequestState {
    private GenericRequestMessage request;

    RequestMessageItem(GenericRequestMessage request) {
        code = 11;
        this.request = request;
        timestamp = new Date().getTime();
        message = request.title;
        label = request.message;
        switch (request.type) {
            case License:
                count = R.drawable.license_expired;
                break;
            case BankAccount:
                count = R.drawable.bank_account;
                break;
            case VerifyEmail:
                count = R.drawable.verify_email;
                break;
            case VerifyMobile:
                count = R.drawable.verify_mobile;
                break;
            case VisitorLogin:
                count = R.drawable.gatekeeper_config;
                break;
            default:
                break;
        }
    }

    GenericRequestMessage getRequest() {
        return request;
    }
}

/*
 * Handles the bill detail fetched after a log entry is recovered. On success it opens the payment
 * screen for the returned bill; on failure it shows the message through the logs activity's error
 * handler.
 */
package com.branenex.app;

import com.branenex.model.SocietyBillDetail;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.RequestTracker;

import retrofit2.Call;

class BillDetailCallback extends ApiCallback<SocietyBillDetail> {
    /**
     * The recovery callback that issued this request; it gives access to the logs activity and to
     * the recovered log, whose society id is passed on to the payment screen.
     */
    final RecoveryCallback recovery;

    BillDetailCallback(RecoveryCallback recovery, Call<SocietyBillDetail> call,
                       RequestTracker requestTracker, BillDataProvider billDataProvider) {
        super(call, requestTracker, billDataProvider);
        this.recovery = recovery;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        recovery.activity.errorHandler.showError(errorMessage);
    }

    @Override
    public void onSuccess(SocietyBillDetail response) {
        SocietyBillActivity.startPaymentActivity(recovery.activity, recovery.log.societyId, response.bill);
    }
}

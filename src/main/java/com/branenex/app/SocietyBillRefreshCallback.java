/*
 * Handles the reply to the advance-payment call that SocietyBillSaveCallback starts after a save,
 * reusing that callback's activity and finishOnSave. A reply with error code 50024 goes to
 * onPaymentAlreadyDone instead of an error message. On success it broadcasts code 39, then either
 * finishes the activity or reloads the bill.
 */
package com.branenex.app;

import android.content.Intent;

import com.branenex.model.SocietyBill;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.RequestTracker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;

class SocietyBillRefreshCallback extends ApiCallback<SocietyBill> {
    final SocietyBillSaveCallback saveCallback;

    SocietyBillRefreshCallback(SocietyBillSaveCallback callback, Call<SocietyBill> call,
                               RequestTracker tracker, BillDataProvider provider) {
        super(call, tracker, provider);
        saveCallback = callback;
    }

    @Override
    public void onError(int errorCode, String error) {
        if (errorCode == 50024) {
            saveCallback.activity.onPaymentAlreadyDone();
            return;
        }
        saveCallback.activity.errorNotifier.showError(error);
    }

    @Override
    public void onSuccess(SocietyBill bill) {
        Intent updated = new Intent("action");
        updated.putExtra("code", 39);
        LocalBroadcastManager.getInstance(saveCallback.activity).sendBroadcast(updated);
        // Ends the same way as a plain save: finish if the save was meant to close the screen,
        // otherwise reload.
        if (saveCallback.finishOnSave) {
            saveCallback.activity.finish();
            return;
        }
        saveCallback.activity.loadBill(false);
    }
}

/*
 * Handles the reply to saving a bill and decides what the owning SocietyBillActivity does next.
 * After it stores the saved bill and sets the activity result with its id, success takes one of
 * three paths. It settles from advances through a second call handled by
 * SocietyBillRefreshCallback, shows online payment options, or broadcasts code 39 and then
 * finishes or reloads. Error code 50024 goes to onPaymentAlreadyDone, and other errors are shown.
 */
package com.branenex.app;

import android.content.Intent;
import android.widget.Toast;

import com.branenex.model.SocietyBill;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.PaymentsApi;
import app.api.RequestCodes;
import app.api.RequestTracker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;

class SocietyBillSaveCallback extends ApiCallback<SocietyBill> {
    final SocietyBillActivity activity;
    final boolean finishOnSave;

    SocietyBillSaveCallback(SocietyBillActivity activity, Call<SocietyBill> call,
                            RequestTracker tracker, BillDataProvider provider,
                            boolean finish) {
        super(call, tracker, provider);
        this.activity = activity;
        finishOnSave = finish;
    }

    @Override
    public void onError(int errorCode, String error) {
        if (errorCode == 50024) {
            activity.onPaymentAlreadyDone();
            return;
        }
        activity.errorNotifier.showError(error);
    }

    @Override
    public void onSuccess(SocietyBill saved) {
        Toast.makeText(activity, "Bill details saved", Toast.LENGTH_SHORT).show();
        // Checked before activity.bill is replaced, so it tests the bill as it was before saving.
        // A bill whose id was 0 or less sends no code 9 broadcast.
        if (activity.bill.id > 0 && saved.status != 0) {
            Intent updated = new Intent("action");
            updated.putExtra("code", 9);
            updated.putExtra("requestId", saved.id);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(updated);
        }
        // Must come before the payAdvance call below, which reads the saved bill's id, apartment
        // and paidOn.
        activity.bill = saved;
        activity.paymentId = saved.id;
        Intent payment = new Intent();
        payment.putExtra("paymentId", activity.paymentId);
        activity.setResult(RequestCodes.requestContact, payment);
        if (activity.settleWithAdvances) {
            // Cleared before the request is made, so a later save does not settle advances again.
            activity.settleWithAdvances = false;
            Call<SocietyBill> call = activity.getRequestTracker().retrofit.create(PaymentsApi.class).payAdvance(
                    activity.bill.apartmentId, activity.bill.id, activity.settlementAmount,
                    activity.bill.paidOn.getTime());
            new SocietyBillRefreshCallback(this, call, activity.getRequestTracker(), activity);
            return;
        }
        // This path skips the code 39 broadcast and neither finishes nor reloads.
        if (activity.markedAsPaidByMe) {
            activity.showOnlinePaymentOptions();
            return;
        }
        Intent updated = new Intent("action");
        updated.putExtra("code", 39);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(updated);
        if (finishOnSave) {
            activity.finish();
            return;
        }
        activity.loadBill(false);
    }
}

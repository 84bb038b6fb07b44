/*
 * Reacts to the server's answer to a log recovery request made from the logs screen. On success it
 * chooses a follow-up by the log's reference type: type 2 fetches bill details for
 * BillDetailCallback, type 8 reloads payment schedules for ScheduleCallback, and any other type
 * only shows a toast. The logs list is then reloaded. Both helpers reach the activity and the log
 * through this object, so they are built with the instance that started the follow-up.
 */
package com.branenex.app;

import android.widget.Toast;

import com.branenex.model.ResourceState;
import com.branenex.model.SocietyBillDetail;
import com.branenex.model.SocietyLog;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.PaymentsApi;
import app.api.RequestTracker;

import retrofit2.Call;

class RecoveryCallback extends ApiCallback<ResourceState> {
    final SocietyLogsActivity activity;
    final SocietyLog log;

    RecoveryCallback(SocietyLogsActivity activity, Call<ResourceState> call,
                     RequestTracker requestTracker, BillDataProvider billDataProvider,
                     SocietyLog log) {
        super(call, requestTracker, billDataProvider);
        this.activity = activity;
        this.log = log;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        activity.errorHandler.showError(errorMessage);
    }

    @Override
    public void onSuccess(ResourceState response) {
        // The toast appears as soon as the detail request is handed to its callback, before the
        // bill detail arrives.
        if (log.referenceType == 2) {
            Call<SocietyBillDetail> call = activity.initState().retrofit.create(PaymentsApi.class).getBillDetail(
                    0L, log.referenceId, log.societyId);
            new BillDetailCallback(this, call, activity.initState(), activity);
            Toast.makeText(activity, "Bill Recovered", Toast.LENGTH_SHORT).show();
        } else if (log.referenceType == 8) {
            activity.getSocietyDataLoader().getPaymentTable().loadSchedules(activity.initState(), activity.societyId, true,
                    new ScheduleCallback(this));
            DialogUtils.showInfoDialog(activity, "Recovered", "Schedule Recovered in PAUSED State.");
        } else Toast.makeText(activity, "Data Recovered Successfully",
                Toast.LENGTH_SHORT).show();

        // Runs after every branch, so the list refreshes even while a follow-up request is still
        // pending.
        activity.loadLogs();
    }
}

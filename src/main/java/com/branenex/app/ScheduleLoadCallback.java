/*
 * First stage of loading the schedule picker. It carries the request settings and, once the
 * society's bill schedules load, requests the import configs and passes the schedules to
 * ImportConfigCallback. That callback reads these package-private fields. Results that arrive
 * after the activity is finishing or destroyed are ignored.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentActivity;

import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyPaymentImportConfig;

import app.callback.TaskCallback;
import app.api.PaymentsApi;

import java.util.List;

import retrofit2.Call;

class ScheduleLoadCallback extends TaskCallback<LongSparseArray<SocietyBillSchedule>> {
    final SchedulePickerDialog dialog;
    final FragmentActivity activity;
    final long societyId;
    final boolean allowNone;
    final boolean advanceOnly;
    /**
     * Per ImportConfigCallback, 1 marks scheduleId as a bill schedule and 4 as an import config.
     */
    final short kind;
    final long scheduleId;
    final ErrorHandler errorHandler;

    ScheduleLoadCallback(SchedulePickerDialog dialog, FragmentActivity activity, long societyId, boolean allowNone, boolean advanceOnly, short kind, long scheduleId, ErrorHandler errorHandler) {
        this.dialog = dialog;
        this.activity = activity;
        this.societyId = societyId;
        this.allowNone = allowNone;
        this.advanceOnly = advanceOnly;
        this.kind = kind;
        this.scheduleId = scheduleId;
        this.errorHandler = errorHandler;
    }

    @Override
    protected void onWarn(int code, String message) {
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        errorHandler.showError(message);
    }

    @Override
    protected void onSuccess(LongSparseArray<SocietyBillSchedule> data) {
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        // The call is built from the dialog's retrofit instance. The dialog's state also serves as
        // the request tracker, and no BillDataProvider is passed.
        Call<List<SocietyPaymentImportConfig>> call = dialog.initState().retrofit.create(PaymentsApi.class).listImportConfigs(societyId);
        new ImportConfigCallback(this, call, dialog.initState(), null, data);
    }
}

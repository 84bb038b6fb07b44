/*
 * Receives the reloaded payment schedules after a recovery and opens the schedule view for the one
 * the recovered log refers to. Warnings go to the logs activity's error handler instead.
 */
package com.branenex.app;

import android.content.Intent;

import androidx.collection.LongSparseArray;

import com.branenex.model.SocietyBillSchedule;

import app.callback.TaskCallback;

class ScheduleCallback extends TaskCallback<LongSparseArray<SocietyBillSchedule>> {
    final RecoveryCallback recovery;

    ScheduleCallback(RecoveryCallback recovery) {
        this.recovery = recovery;
    }

    @Override
    protected void onWarn(int warnCode, String message) {
        recovery.activity.errorHandler.showError(message);
    }

    @Override
    protected void onSuccess(LongSparseArray<SocietyBillSchedule> result) {
        // The result is keyed by schedule id, so the log's referenceId selects the entry. When no
        // entry matches, nothing is opened and no message is shown.
        SocietyBillSchedule schedule = result.get(
                recovery.log.referenceId);
        if (schedule != null) {
            Intent intent = new Intent(recovery.activity, ViewPaymentScheduleActivity.class);
            // The society id comes from the screen rather than from the log.
            intent.putExtra("societyId", recovery.activity.societyId);
            intent.putExtra("scheduleId", schedule.id);
            intent.putExtra("schedule", schedule);
            recovery.activity.startActivity(intent);
        }
    }
}

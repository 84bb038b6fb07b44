/*
 * Second stage of loading the schedule picker. It receives the society's payment import configs
 * and merges them with the bill schedules already loaded by ScheduleLoadCallback into the shared
 * SchedulePickerDialog's list. Depending on how many entries survive filtering, it either reports
 * a result straight to the dialog's listener or shows the dialog. The request settings (kind,
 * scheduleId, allowNone, advanceOnly) and the activity are read from the parent callback.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;

import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyPaymentImportConfig;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.RequestTracker;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

class ImportConfigCallback extends ApiCallback<List<SocietyPaymentImportConfig>> {
    final ScheduleLoadCallback parent;
    final LongSparseArray schedules;

    ImportConfigCallback(ScheduleLoadCallback parent, Call<List<SocietyPaymentImportConfig>> call, RequestTracker tracker, BillDataProvider billDataProvider, LongSparseArray schedules) {
        super(call, tracker, billDataProvider);
        this.parent = parent;
        this.schedules = schedules;
    }

    @Override
    public void onError(int code, String message) {
        // Errors are dropped when the activity is finishing or destroyed, since there is nowhere
        // to show them.
        if (parent.activity.isFinishing() || parent.activity.isDestroyed())
            return;
        parent.errorHandler.showError(message);
    }

    @Override
    public void onSuccess(List<SocietyPaymentImportConfig> configs) {
        if (parent.activity.isFinishing() || parent.activity.isDestroyed())
            return;
        // The dialog's list and selection are rebuilt from scratch on each success.
        parent.dialog.selectedIndex = -1;
        parent.dialog.schedules = new ArrayList<>();
        parent.dialog.allowNone = parent.allowNone;
        // LongSparseArray keeps its keys sorted, so schedules appear in key order. Paused or
        // deleted schedules are skipped, and in advance-only mode so are those without
        // allowAdvance.
        for (int i = 0; i < schedules.size(); i++) {
            SocietyBillSchedule schedule = (SocietyBillSchedule) schedules.valueAt(i);
            if (schedule.paused || schedule.deleted)
                continue;
            if (parent.advanceOnly && !schedule.allowAdvance)
                continue;
            boolean selected = parent.kind == 1 && parent.scheduleId == schedule.id;
            parent.dialog.schedules.add(new PaymentSchedulePickerAdapter.ScheduleItem(schedule, selected));
            if (selected) {
                // selectedIndex is set to the size after adding, one past the item's position.
                // SchedulePickerDialog either inserts an "any" entry at 0 or decrements the index.
                // For example, a match added third gets 3, which is its position once the entry is
                // inserted at 0.
                parent.dialog.selectedIndex = parent.dialog.schedules.size();
            }
        }

        for (SocietyPaymentImportConfig config : configs) {
            if (config.deleted)
                continue;
            if (parent.advanceOnly && !config.allowAdvance)
                continue;

            // Import configs are matched only when the requested kind is 4. Bill schedules above
            // use kind 1.
            boolean selected = parent.kind == 4 && parent.scheduleId == config.id;
            parent.dialog.schedules.add(new PaymentSchedulePickerAdapter.ScheduleItem(config, selected));
            if (selected) {
                parent.dialog.selectedIndex = parent.dialog.schedules.size();
            }
        }

        // With nothing left, allowNone reports no schedules found. Without it, "Any Bill" with
        // kind 0 is reported at once.
        if (parent.dialog.schedules.size() <= 0) {
            if (parent.allowNone)
                parent.dialog.listener.onNoSchedulesFound();
            else
                parent.dialog.listener.onScheduleSelected(0L, (short) 0, null, "Any Bill");
        } else if (parent.dialog.schedules.size() == 1 && parent.allowNone) {
            // A single entry under allowNone is reported directly without showing the dialog. Kind
            // 1 is a bill schedule, and any other kind is sent as an import config with kind 4.
            PaymentSchedulePickerAdapter.ScheduleItem item = parent.dialog.schedules.get(0);
            if (item.kind == 1)
                parent.dialog.listener.onScheduleSelected(item.schedule.id, (short) 1, item.schedule.scheduleFrequency, item.schedule.name);
            else
                parent.dialog.listener.onScheduleSelected(item.importConfig.id, (short) 4, null, item.importConfig.name);
        } else {
            // Preselect the "any" entry unless a specific schedule or import config was requested
            if (!(parent.scheduleId > 0 && (parent.kind == 1 || parent.kind == 4)))
                parent.dialog.selectedIndex = 0;
            // The dialog is shown only when there is a real choice. Its onCreateView then adjusts
            // the list and selectedIndex.
            parent.dialog.show(parent.activity.getSupportFragmentManager(), "schedulePicker");
        }
    }
}

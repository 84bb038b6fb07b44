package com.branenex.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.branenex.model.PaymentFrequency;
import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyPaymentImportConfig;

import java.util.List;

/**
 * Dialog for picking either a bill schedule ({@link SocietyBillSchedule}) or a payment
 * import config ({@link SocietyPaymentImportConfig}) from a single list.
 * <p>
 * Selections are reported back via {@link SchedulePickerListener#onScheduleSelected}
 * with a kind of 0 for any bill, 1 for a bill schedule and 4 for an import config.
 */
public class SchedulePickerDialog extends DialogHostFragment {
    /**
     * Filled by ImportConfigCallback before the dialog is shown. If it is null, the list gets no
     * adapter.
     */
    List<PaymentSchedulePickerAdapter.ScheduleItem> schedules;
    SchedulePickerListener listener;
    /**
     * Set by the loader to the 1-based position of the requested entry, to 0 to preselect "Any
     * Bill", or to -1 when nothing matched.
     */
    int selectedIndex;
    boolean allowNone;
    private PaymentSchedulePickerAdapter adapter;

    public static SchedulePickerDialog newInstance(boolean showDetails, String headerText) {
        SchedulePickerDialog dialog = new SchedulePickerDialog();
        Bundle args = new Bundle();
        args.putBoolean("showDetails", showDetails);
        if (headerText != null)
            args.putString("header", headerText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_schedule_picker, container, false);
        Bundle args = getArguments();
        // Details are shown when the argument is missing.
        boolean showDetails = args.getBoolean("showDetails", true);
        String header = getArguments().getString("header");
        if (header != null && !header.isEmpty()) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(header);
        }
        setRetainInstance(false);
        ListView scheduleList = (ListView) view.findViewById(R.id.scheduleList);
        scheduleList.setOnItemClickListener(this::onItemClicked);
        // With allowNone there is no "Any Bill" row, so the 1-based index is shifted down by one.
        // Otherwise an "Any Bill" row is inserted at 0, which makes the 1-based index line up.
        // That row is marked selected when the index is 0.
        if (schedules != null) {
            if (allowNone) {
                if (selectedIndex > 0)
                    selectedIndex--;
            } else
                schedules.add(0, new PaymentSchedulePickerAdapter.ScheduleItem(selectedIndex == 0));
            scheduleList.setAdapter(adapter = new PaymentSchedulePickerAdapter(getActivity(), showDetails));
            adapter.setSourceItems(schedules);
            adapter.notifyDataSetChanged();
        }
        return view;
    }

    /**
     * Handles a tap on a schedule item. Reports the selected item to the listener
     * and then dismisses the dialog.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        // Item kind 2 is reported as kind 4. Any other kind reports nothing, but the dialog is
        // still dismissed.
        PaymentSchedulePickerAdapter.ScheduleItem item = adapter.getItem(position);
        switch (item.kind) {
            case 0:
                listener.onScheduleSelected(0L, (short) 0, null, "Any Bill");
                break;
            case 1:
                listener.onScheduleSelected(item.schedule.id, (short) 1, item.schedule.scheduleFrequency, item.schedule.name);
                break;
            case 2:
                listener.onScheduleSelected(item.importConfig.id, (short) 4, null, item.importConfig.name);
                break;
        }
        dismiss();
    }

    /**
     * Sets the listener that receives the selection callback.
     */
    public void setListener(SchedulePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the society's bill schedules and payment import configs, then either
     * reports a selection directly or shows the dialog.
     */
    void loadSchedules(long societyId, boolean advanceOnly, boolean allowNone, short kind, long id, DatabaseManager dbHelper, FragmentActivity activity, ErrorHandler errorHandler) {
        // The lookup is asynchronous. ScheduleLoadCallback then fetches the import configs, and
        // ImportConfigCallback either reports a choice directly or shows this dialog.
        dbHelper.getPaymentTable().loadSchedules(initState(), societyId, false, new ScheduleLoadCallback(this, activity, societyId, allowNone, advanceOnly, kind, id, errorHandler));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // There is no null check, so a listener must be set whenever the dialog can be cancelled.
        listener.onCancelled();
    }

    interface SchedulePickerListener {
        void onScheduleSelected(long id, short kind, PaymentFrequency frequency, String name);

        void onCancelled();

        void onNoSchedulesFound();
    }

}

/*
 * Lets a user view, and with permission edit, the advance payment buckets of one flat, split into
 * a general bucket, one per bill schedule and one per payment import config. Buckets arrive
 * through the arguments. Schedules are loaded through the store, and after that import configs are
 * fetched, so that each active schedule or config missing a bucket gets a zero one. Every bucket
 * is then wrapped in an AdvanceRow with a display label, and buildRows inflates one editable item
 * per row. Text watchers write edits straight into the shared bucket objects, and the save button
 * posts them all for the flat and broadcasts on success.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.AdvancePaymentBucket;
import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyPaymentImportConfig;

import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.PaymentsApi;
import app.callback.TaskCallback;

import retrofit2.Call;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class EditAdvancesDialog extends DialogHostFragment {

    private long societyId;
    private long flatId;
    private boolean canManage;
    private LinearLayout advancesContainer;
    private View progressView;
    private ErrorHandler errorPresenter;
    /**
     * The same bucket objects are held by rows, so edits made through a row also change the
     * entries here.
     */
    private ArrayList<AdvancePaymentBucket> advances;
    private ArrayList<AdvanceRow> rows;
    /**
     * Set in onUpdate and read when labelling type 0 buckets in the import-config callback, so
     * that callback depends on onUpdate having run first.
     */
    private LongSparseArray<SocietyBillSchedule> scheduleCache;
    private LongSparseArray<SocietyPaymentImportConfig> importConfigCache;

    /**
     * Mutates the caller's list in place before serialising it. For example, [schedule 5] becomes
     * [general, schedule 5], while a list that already holds a scheduleId 0 bucket is left as it
     * is.
     */
    static EditAdvancesDialog newInstance(long societyId, long flatId
            , boolean canManage, ArrayList<AdvancePaymentBucket> advances) {
        EditAdvancesDialog dialog = new EditAdvancesDialog();
        Bundle args = new Bundle();
        boolean advReceipt = true;
        for (AdvancePaymentBucket b : advances) {
            if (b.scheduleId == 0) {
                advReceipt = false;
                break;
            }
        }
        if (advReceipt) {
            // add the general advance bucket in front when it is missing
            AdvancePaymentBucket generalReceipt = new AdvancePaymentBucket();
            generalReceipt.flatId = flatId;
            generalReceipt.amount = generalReceipt.discount = BigDecimal.ZERO;
            advances.add(0, generalReceipt);
        }
        args.putLong("societyId", societyId);
        args.putLong("flatId", flatId);
        args.putBoolean("canManage", canManage);
        args.putSerializable("advances", advances);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Returns early if detached, which leaves the progress view showing. Otherwise it adds one
     * inflated item per row, in row order, and hides the progress when done.
     */
    private void buildRows() {
        if (getActivity() == null) return;
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        for (final AdvanceRow row : rows) {
            View item = inflater.inflate(R.layout.edit_advance_item, advancesContainer, false);
            TextView nameView = item.findViewById(android.R.id.title);
            nameView.setText(row.label);
            EditText amountEdit = item.findViewById(android.R.id.text1);
            // Uses the default-locale NumberFormat, so in a US locale 1234.5 shows as "1,234.5",
            // and the same format parses the text back in the watchers below.
            amountEdit.setText(NumberFormat.getInstance().format(row.bucket.amount.doubleValue()));
            EditText discountEdit = item.findViewById(android.R.id.text2);
            discountEdit.setText(NumberFormat.getInstance().format(row.bucket.discount.doubleValue()));
            // Only editors get watchers. For everyone else the fields stay selectable but cannot
            // write back to the bucket.
            if (canManage) {
                amountEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String val = editable.toString();
                        // Clearing the field keeps the bucket's previous amount rather than
                        // setting it to zero.
                        if (val.isEmpty()) return;
                        try {
                            // parse reads a leading number and can stop early, so "12abc" stores
                            // 12. Text with no leading number throws and is ignored, which keeps
                            // the last good value.
                            Number num = NumberFormat.getInstance().parse(val);
                            row.bucket.amount = BigDecimal.valueOf(num.doubleValue());
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                });
                discountEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        String val = editable.toString();
                        if (val.isEmpty()) return;
                        try {
                            Number num = NumberFormat.getInstance().parse(val);
                            row.bucket.discount = BigDecimal.valueOf(num.doubleValue());
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                });
            } else {
                FilePicker.makeSelectableReadOnly(amountEdit);
                FilePicker.makeSelectableReadOnly(discountEdit);
            }
            advancesContainer.addView(item);
        }
        progressView.setVisibility(View.GONE);
    }

    /**
     * Without arguments the ids stay 0 and advances stays null, and onCreateView later iterates
     * advances.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) return;
        this.societyId = args.getLong("societyId");
        this.flatId = args.getLong("flatId");
        this.canManage = args.getBoolean("canManage");
        this.advances = (ArrayList) args.getSerializable("advances");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_advances, container, false);
        advancesContainer = view.findViewById(android.R.id.list);
        progressView = view.findViewById(android.R.id.progress);
        errorPresenter = new ErrorHandler(advancesContainer);
        rows = new ArrayList<>();
        // The chain runs in this order: onUpdate stores the schedules and adds their missing
        // buckets, onSuccess then fetches the import configs, and only that response builds rows
        // and the UI.
        getStore().getPaymentTable().loadSchedules(initState(), societyId, false, new TaskCallback<LongSparseArray<SocietyBillSchedule>>() {
            @Override
            protected void onSuccess(LongSparseArray<SocietyBillSchedule> schedules) {
                final Call<List<SocietyPaymentImportConfig>> loadConfigs = initState().retrofit
                        .create(PaymentsApi.class)
                        .listImportConfigs(societyId);
                new ApiCallback<List<SocietyPaymentImportConfig>>(loadConfigs, initState(), null) {
                    @Override
                    public void onSuccess(List<SocietyPaymentImportConfig> objects) {
                        // Every config goes into the cache, deleted ones included, so an existing
                        // bucket for a deleted config still shows that config's name.
                        importConfigCache = new LongSparseArray<>();
                        for (SocietyPaymentImportConfig config : objects) {
                            importConfigCache.put(config.id, config);
                            boolean found = false;
                            // Import config buckets are matched on type 1 plus scheduleId, so a
                            // schedule bucket with the same numeric id does not count as a match.
                            for (AdvancePaymentBucket bucket : advances) {
                                if (bucket.type != 1 || bucket.scheduleId != config.id)
                                    continue;
                                found = true;
                                break;
                            }
                            // Deleted configs never get a new zero bucket, but buckets that
                            // already exist for them are kept.
                            if (!found && !config.deleted) {
                                AdvancePaymentBucket bucket = new AdvancePaymentBucket();
                                bucket.scheduleId = config.id;
                                bucket.type = 1;
                                bucket.discount = bucket.amount = BigDecimal.ZERO;
                                bucket.flatId = flatId;
                                advances.add(bucket);
                            }
                        }
                        // Labels are chosen in this order: a scheduleId of 0 gives "General
                        // Advances" whatever the type, type 0 uses the schedule cache, and
                        // anything else uses the config cache. For example, a type 1 bucket for
                        // config 7 that is absent from the response is labelled "Deleted
                        // Import#7".
                        for (AdvancePaymentBucket bucket : advances) {
                            AdvanceRow row = new AdvanceRow(bucket);
                            if (bucket.scheduleId == 0) {
                                row.label = "General Advances";
                            } else if (bucket.type == 0) {
                                SocietyBillSchedule schedule = scheduleCache.get(bucket.scheduleId);
                                if (schedule == null) {
                                    row.label = "Deleted Schedule#" + bucket.scheduleId;
                                } else {
                                    row.label = schedule.name;
                                }
                            } else {
                                SocietyPaymentImportConfig config = importConfigCache.get(bucket.scheduleId);
                                if (config == null) {
                                    row.label = "Deleted Import#" + bucket.scheduleId;
                                } else {
                                    row.label = config.name;
                                }
                            }
                            rows.add(row);
                        }
                        buildRows();
                    }

                    @Override
                    public void onError(int code, String message) {
                        progressView.setVisibility(View.GONE);
                        errorPresenter.showError(message);
                    }
                };
            }

            @Override
            protected void onUpdate(LongSparseArray<SocietyBillSchedule> schedules) {
                // The found check means repeated updates never add a second bucket for the same
                // schedule, and deleted schedules only keep buckets that already existed.
                scheduleCache = schedules;
                for (int i = 0; i < schedules.size(); i++) {
                    SocietyBillSchedule schedule = schedules.valueAt(i);
                    boolean found = false;
                    for (AdvancePaymentBucket bucket : advances) {
                        if (bucket.type == 0 && bucket.scheduleId == schedule.id) {
                            found = true;
                            break;
                        }
                    }
                    if (!found && !schedule.deleted) {
                        AdvancePaymentBucket bucket = new AdvancePaymentBucket();
                        bucket.scheduleId = schedule.id;
                        bucket.type = 0;
                        bucket.discount = bucket.amount = BigDecimal.ZERO;
                        bucket.flatId = flatId;
                        advances.add(bucket);
                    }
                }
            }

            @Override
            protected void onWarn(int status, String message) {
                progressView.setVisibility(View.GONE);
                errorPresenter.showError(message);
            }
        });
        view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without manage rights the button only closes the dialog, and nothing is sent.
                if (canManage) {
                    // Rebuilt from rows so that the request carries the edited bucket objects in
                    // display order.
                    advances = new ArrayList<>();
                    for (AdvanceRow row : rows) {
                        advances.add(row.bucket);
                    }
                    progressView.setVisibility(View.VISIBLE);
                    final Call<List<AdvancePaymentBucket>> createAdvances = initState().retrofit
                            .create(PaymentsApi.class)
                            .createAdvancePayments(flatId, advances);
                    new ApiCallback<List<AdvancePaymentBucket>>(createAdvances, initState(), null) {
                        @Override
                        public void onSuccess(List<AdvancePaymentBucket> objects) {
                            // The response can arrive after the fragment has detached, and the
                            // toast and broadcast both need the activity.
                            if (getActivity() == null) return;
                            Toast.makeText(getContext(), "Saved Advances", Toast.LENGTH_SHORT).show();
                            // Other listeners for the "action" broadcast use the code extra to
                            // recognise that advances were saved, and the dialog closes only after
                            // this succeeds.
                            LocalBroadcastManager.getInstance(getActivity())
                                    .sendBroadcast(new Intent("action").putExtra("code", 39));
                            dismiss();
                        }

                        @Override
                        public void onError(int code, String message) {
                            progressView.setVisibility(View.GONE);
                            errorPresenter.showError(message);
                        }
                    };
                } else {
                    dismiss();
                }
            }
        });
        return view;
    }

    /**
     * Pairs a bucket with its label. The bucket is the same object as the one in advances, not a
     * copy.
     */
    static class AdvanceRow {
        AdvancePaymentBucket bucket;
        String label;

        AdvanceRow(AdvancePaymentBucket bucket1) {
            this.bucket = bucket1;
            // buildRows calls doubleValue on both amounts, so null values from the server are
            // replaced with zero here, before any row is shown.
            if (bucket.amount == null)
                bucket.amount = BigDecimal.ZERO;
            if (bucket.discount == null)
                bucket.discount = BigDecimal.ZERO;
        }
    }
}

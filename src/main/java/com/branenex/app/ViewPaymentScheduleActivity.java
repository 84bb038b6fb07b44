/*
 * Shows one payment schedule's bills per apartment for a chosen billing date, and offers edit,
 * duplicate, pause, resume, delete, reminder, history and report downloads. The schedule comes
 * from the intent or is looked up by id. Once it is present, refreshScheduleView loads apartments.
 * Their success sets the date and loads payments, which fill billsByApartment and end in
 * rebuildStatusList. The search box and date picker re-run the tail of that chain, and local
 * broadcasts with code 17 or 39 restart it from the schedule or from the payments. Pause and
 * resume save through saveScheduleState, which broadcasts an update.
 */
package com.branenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.branenex.model.Apartment;
import com.branenex.model.HistoryItem;
import com.branenex.model.LatePaymentConfig;
import com.branenex.model.LatePaymentRule;
import com.branenex.model.PaymentFrequency;
import com.branenex.model.ResourceState;
import com.branenex.model.SchedulePayments;
import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyBillSchedule;
import com.branenex.model.SocietyBillScheduleItem;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.FilePicker;
import app.api.DateUtils2;
import app.api.PaymentsApi;
import app.api.UrlService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;

public class ViewPaymentScheduleActivity extends BaseActivity {

    private Toolbar toolbar;
    private ErrorHandler errorHandler;
    /**
     * Read from the intent with a default of 0; used in every request path built by this activity.
     */
    private long societyId;
    /**
     * Also from the intent; a value above 0 is what lets onCreate fetch the schedule when none was
     * passed.
     */
    private long scheduleId;

    /**
     * Null until it arrives from the intent or a repository lookup; most handlers return early
     * while it is null.
     */
    private SocietyBillSchedule schedule;
    private TextView lateWarningLabel;
    private TextView dateLabel;
    private EditText dateField;
    private PaymentScheduleAdapter statusAdapter;
    private List<Apartment> apartments;
    /**
     * Set when a storage permission request is outstanding for the pending report, so
     * onRequestPermissionsResult knows to download it once granted.
     */
    private boolean awaitingPendingReport;
    /**
     * Keyed by apartment id and refilled on each payments load; a later bill with the same
     * apartment id replaces an earlier one.
     */
    private final LongSparseArray<SocietyBill> billsByApartment = new LongSparseArray<>();

    /**
     * Starts as the current time; for one-time schedules refreshScheduleView replaces it with the
     * due date before anything loads.
     */
    private Date selectedDate;
    /**
     * Null until onCreateOptionsMenu runs, which may be before or after the schedule loads.
     */
    private Menu optionsMenu;
    /**
     * Same role as awaitingPendingReport, for the status report; both can be set while a single
     * request is pending.
     */
    private boolean awaitingScheduleReport;
    /**
     * Kept trimmed and lower-cased; an empty string means every apartment is listed.
     */
    private String searchQuery = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_payment_schedule);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent args = getIntent();
        societyId = args.getLongExtra("societyId", 0);
        scheduleId = args.getLongExtra("scheduleId", 0);
        // May be null, in which case the id path below is used.
        schedule = (SocietyBillSchedule) getIntent().getSerializableExtra("schedule");
        final ListView list = (ListView) findViewById(R.id.statusList);

        list.setEmptyView(findViewById(android.R.id.empty));
        lateWarningLabel = (TextView) findViewById(R.id.label3);
        dateLabel = (TextView) findViewById(R.id.label1);
        dateField = (EditText) findViewById(R.id.label2);
        errorHandler = new ErrorHandler(this);
        final EditText searchField = (EditText) findViewById(R.id.search);
        selectedDate = new Date();

        statusAdapter = new PaymentScheduleAdapter(getActivity(), false,
                new ApartmentActions(getActivity(), errorHandler, this));
        list.setAdapter(statusAdapter);

        list.setOnItemClickListener(this::onStatusItemClick);

        dateField.setOnClickListener(this::showDatePicker);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stored even before the schedule exists so the filter applies as soon as the list
                // is first built.
                searchQuery = searchField.getText().toString().trim().toLowerCase();
                if (schedule == null) return;
                rebuildStatusList();
            }
        });

        // Precedence is a passed schedule, then a positive id, otherwise the screen closes since
        // there is nothing to show.
        if (schedule != null) {
            refreshScheduleView();
        } else if (scheduleId > 0) {
            fetchSchedule();
        } else {
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_payment_schedule, menu);
        optionsMenu = menu;
        updateMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The schedule's actions wait for the schedule to load.
        if (schedule == null)
            return super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            Intent intent = new Intent(this, SocietyScheduleWizardActivity.class);
            intent.putExtra("societyId", societyId);
            // Uses the loaded schedule's id rather than the id from the intent.
            intent.putExtra("scheduleId", schedule.id);
            intent.putExtra("schedule", schedule);
            startActivity(intent);
        } else if (id == R.id.action_download) {
            requestScheduleReportPermission();
        } else if (id == R.id.action_report) {
            requestPendingReportPermission();
        } else if (id == R.id.action_pause) {
            confirmPause();
        } else if (id == R.id.action_start) {
            confirmResume();
        } else if (id == R.id.action_delete) {
            confirmDelete();
        } else if (id == R.id.action_history) {
            showHistory();
        } else if (id == R.id.action_reminder) {
            sendReminder();
        } else if (id == R.id.action_duplicate) {
            Intent intent = new Intent(this, SocietyScheduleWizardActivity.class);
            // Only the source schedule and society are passed, with no scheduleId, so the wizard
            // receives a template rather than a schedule to edit.
            intent.putExtra("createFrom", schedule);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
        }else {
            // The result of super is ignored; the method still reports the item as handled.
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void loadPayments() {
        // The payments are requested for the billing instance identified by selectedDate in epoch
        // milliseconds.
        final Call<SchedulePayments> call = initState().loadingDialog.createService(PaymentsApi.class)
                .getSchedulePayments(societyId, scheduleId, selectedDate.getTime());
        new ApiCallback<SchedulePayments>(call, initState(), null) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }

            @Override
            public void onSuccess(SchedulePayments val) {
                // Cleared first so apartments without a bill for the new date show no bill from an
                // earlier date.
                billsByApartment.clear();
                for (SocietyBill p : val.payments) {
                    billsByApartment.put(p.apartmentId, p);
                }

                rebuildStatusList();
            }
        };
    }


    private void loadApartments() {
        ApartmentRepository l = getSocietyDataLoader().getApartmentTable();
        // onUpdate supplies the list; onSuccess only continues the chain using the date already
        // chosen.
        l.loadApartments(initState(), societyId, false, new TaskCallback<List<Apartment>>() {

            @Override
            protected void onWarn(int ec, String msg) {
                errorHandler.showError(msg);
            }

            @Override
            protected void onUpdate(List<Apartment> val) {
                // Partial or cached updates replace the list used by rebuildStatusList and are
                // sorted by order.
                apartments = val;
                FilePicker.sortApartmentsByOrder(apartments);
            }

            @Override
            protected void onSuccess(List<Apartment> val) {
                // Triggers the payments load and date label for the current selectedDate, which
                // for one-time schedules is already the due date.
                setDateAndReload(selectedDate);
            }
        });
    }

    private void fetchSchedule() {
        // Tries the repository's cached schedules first, so a reload is needed only when the id is
        // not there.
        this.schedule = getSocietyDataLoader().getPaymentTable().findSchedule(societyId, scheduleId);
        if (schedule == null) {
            getSocietyDataLoader().getPaymentTable().loadSchedules(initState(), societyId, true,
                    new TaskCallback<LongSparseArray<SocietyBillSchedule>>() {
                        @Override
                        protected void onWarn(int ec, String rm) {
                            errorHandler.showError(rm);
                        }

                        @Override
                        protected void onSuccess(LongSparseArray<SocietyBillSchedule> dd) {
                            // Looked up again after the reload; if the id is still unknown the
                            // screen closes.
                            schedule = getSocietyDataLoader().getPaymentTable().findSchedule(societyId, scheduleId);
                            if (schedule == null) {
                                finish();
                                return;
                            }
                            refreshScheduleView();
                        }
                    });
        } else {
            refreshScheduleView();
        }
    }

    private void refreshScheduleView() {

        // A schedule counts as paused when flagged or when iterations is 0; updateMenuVisibility
        // and saveScheduleState use the same test.
        if (schedule.paused || schedule.iterations == 0) {
            toolbar.setSubtitle("PAUSED");
            boolean showWarning = false;
            // The warning appears only while paused and only if some schedule-level config or item
            // uses a late rule other than None, OnceFixed or OncePercent. This matches the pause
            // dialog's note that late charges keep being added. For example, rules None and
            // OncePercent keep it hidden, while any other rule shows it.
            for (LatePaymentConfig cfg : schedule.latePayments) {
                if (cfg.rule != LatePaymentRule.None
                        && cfg.rule != LatePaymentRule.OnceFixed
                        && cfg.rule != LatePaymentRule.OncePercent) {
                    showWarning = true;
                }
            }
            // Items are checked only when no schedule-level config already triggered the warning.
            if (!showWarning) {
                for (SocietyBillScheduleItem i : schedule.items) {
                    if (i.latePaymentRule != LatePaymentRule.None
                            && i.latePaymentRule != LatePaymentRule.OnceFixed
                            && i.latePaymentRule != LatePaymentRule.OncePercent) {
                        showWarning = true;
                    }
                }
            }
            if (showWarning) {
                lateWarningLabel.setVisibility(View.VISIBLE);
            } else {
                lateWarningLabel.setVisibility(View.GONE);
            }

        } else {
            lateWarningLabel.setVisibility(View.GONE);
        }

        toolbar.setTitle(schedule.name);

        if (schedule.scheduleFrequency == PaymentFrequency.Once) {
            // Must precede loadApartments, whose success reloads payments with selectedDate.
            selectedDate = schedule.dueDate;
        }

        loadApartments();

        // Called here as well as in onCreateOptionsMenu, because whichever of the schedule and the
        // menu arrives second must apply the visibility.
        updateMenuVisibility();
    }

    private void updateMenuVisibility() {
        if (optionsMenu == null || schedule == null) return;
        // Exactly one of start and pause is visible, chosen by the same paused test as the
        // subtitle.
        if (schedule.paused || schedule.iterations == 0) {
            optionsMenu.findItem(R.id.action_start).setVisible(true);
            optionsMenu.findItem(R.id.action_pause).setVisible(false);
        } else {
            optionsMenu.findItem(R.id.action_start).setVisible(false);
            optionsMenu.findItem(R.id.action_pause).setVisible(true);
        }
    }

    private void updateDateLabel() {
        // Frequencies other than these three leave the label and field unchanged.
        switch (schedule.scheduleFrequency) {
            case Once:
                dateLabel.setText("Day: ");
                DateFormat f = DateUtils2.dateFormat;
                dateField.setText(f.format(selectedDate));
                break;
            case Monthly:
                dateLabel.setText("Month: ");
                // Shows the full month name and four-digit year in US English, regardless of
                // device locale.
                f = new SimpleDateFormat("MMMM yyyy", Locale.US);
                dateField.setText(f.format(selectedDate));
                break;
            case Quarterly:
                dateLabel.setText("Quarter: ");
                // Quarter name and year both come from DateUtils2, joined with a space.
                String q = DateUtils2.quarterName(selectedDate) + " " + DateUtils2.yearOf(selectedDate);
                dateField.setText(q);
                break;
        }
    }

    private void onStatusItemClick(AdapterView adapterView, View view, int i, long l) {
        BillSummary item = statusAdapter.getItem(i);
        // Rows for apartments without a bill for the selected date do nothing when tapped.
        if (item.bill != null) {
            Intent intent = new Intent(this, SocietyBillActivity.class);
            intent.putExtra("paymentId", item.bill.id);
            intent.putExtra("apartmentId", item.bill.apartmentId);
            intent.putExtra("societyId", schedule.societyId);
            startActivity(intent);
        }
    }

    private void onDateSelected(Date date) {
        // Before the schedule loads, the date is only stored; loadApartments picks it up later.
        if (schedule == null) {
            selectedDate = date;
            return;
        }
        setDateAndReload(date);
    }

    private void setDateAndReload(Date date) {
        selectedDate = date;
        loadPayments();
        updateDateLabel();
    }

    private void showDatePicker(View view) {
        if (schedule == null)
            return;
        PaymentFrequency freq = schedule.scheduleFrequency;
        // A one-time schedule has a single fixed date, so no picker is offered.
        if (freq == PaymentFrequency.Once) {
            return;
        }

        // Mode 4 is passed for quarterly schedules and 2 for every other recurring frequency.
        int type = 2;
        if (freq == PaymentFrequency.Quarterly) {
            type = 4;
        }

        DatePickerFragment picker = DatePickerFragment.newInstanceWithMode(type);

        if (selectedDate != null) {
            picker.setDate(selectedDate);
        }
        // The picker's result goes through onDateSelected, which reloads payments and the label.
        picker.setDateListener(this::onDateSelected);
        picker.show(getSupportFragmentManager(), "datePicker");
    }

    private void rebuildStatusList() {
        // Also returns until apartments have loaded, so search edits or payment results arriving
        // earlier draw nothing.
        if (getActivity() == null) return;
        if (apartments == null) return;

        List<BillSummary> su = new ArrayList<>();

        long now = new Date().getTime();
        long dd = selectedDate.getTime();
        // True when the selected instant is in the future or not after the schedule's due date.
        // For example, with the due date ten days ahead and today selected, the second test holds.
        boolean isCurrent = new Date().getTime() < dd || schedule.dueDate.getTime() >= dd;

        // Matching is a case-insensitive substring test on the apartment's short name, since both
        // sides are lower-cased.
        if (searchQuery.isEmpty()) {
            for (Apartment a : apartments) {
                addStatusItem(su, now, a);
            }
        } else {
            for (Apartment a : apartments) {
                if (a.shortName.toLowerCase().contains(searchQuery)) {
                    addStatusItem(su, now, a);
                }
            }
        }

        // The whole list and the isCurrent flag are replaced together, then the view is refreshed.
        statusAdapter.setItems(isCurrent, su);
        statusAdapter.notifyDataSetChanged();
    }

    private void addStatusItem(List<BillSummary> su, long now, Apartment ap) {
        SocietyBill bill = billsByApartment.get(ap.id);
        BillSummary item = new BillSummary();
        // Every apartment gets a row, with or without a bill.
        su.add(item);
        item.apartment = ap;
        if (bill != null) {
            item.setBill(bill);
            // Bills with status 0 or 6 get no paid-on title. Others show paidOn relative to now,
            // at a one-second minimum resolution.
            if (bill.status != 0 && bill.status != 6) {
                item.title = "Paid on:" + DateUtils.getRelativeTimeSpanString(bill.paidOn.getTime(), now, 1000L).toString();
            }
        }
    }

    private void confirmPause() {
        DialogUtils.showMessageDialog(this, "Pause Schedule", "Schedule will STOP generating bills.\n\nLate payment charges will keep getting added if configured. Please remove late payment configuration if you want to stop addition of late payment.\n\nDo you want to pause the schedule?", true, () -> pauseSchedule());
    }

    private void pauseSchedule() {
        // The in-memory schedule is changed first, and saveScheduleState sends that same object.
        schedule.paused = true;
        saveScheduleState();
    }

    private void confirmResume() {
        DialogUtils.showMessageDialog(this, "Resume Schedule", "Schedule will START generating bills.\n\nPlease Note: It will generate bills for current billing cycle also if due date is not over.\n\nAre you sure?", true, () -> resumeSchedule());
    }

    private void resumeSchedule() {
        schedule.paused = false;
        // An iterations value of 0 would still read as paused after saving, so it is set to -1 to
        // let the schedule run.
        if (schedule.iterations == 0) {
            schedule.iterations = -1;
        }
        saveScheduleState();
    }

    /**
     * The HistoryDialog supplies the callback. It is called only on success; errors go to
     * errorHandler instead.
     */
    private void fetchHistory(final TaskCallback callback) {

        final Call<List<HistoryItem>> call = initState().loadingDialog.createService(PaymentsApi.class)
                .getScheduleHistory(societyId, scheduleId);

        new ApiCallback<List<HistoryItem>>(call, initState(), this) {

            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<HistoryItem> val) {
                callback.success(val);
            }
        };
    }

    private void showHistory() {
        HistoryDialog d = HistoryDialog.newInstance(this::fetchHistory);
        d.show(getSupportFragmentManager(), "history");
    }

    private void sendReminder() {
        DialogUtils.CheckboxListener listener = new DialogUtils.CheckboxListener() {
            @Override
            public void onYes(boolean isChecked) {
                // The reminder URL is built from the session's base URL, not through a PaymentsApi
                // method.
                String url = ApiSession.initialize(getApplicationContext(),
                        ApiConfig.getBaseUrl()).getBaseUrl();

                // The SMS checkbox value goes into sendSms, and the schedule is the target.
                url += "/rest/societies/" + societyId + "/payments/pending/reminder" +
                        "?sendSms=" + isChecked + "&targetId=" + scheduleId + "&targetCode=1";

                final Call<ResourceState> call = initState().loadingDialog
                        .createService(UrlService.class).fetchResourceState(url);

                new ApiCallback<ResourceState>(call, initState(), ViewPaymentScheduleActivity.this) {

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        errorHandler.showError(errorMessage);
                    }

                    @Override
                    public void onSuccess(ResourceState val) {
                        Toast.makeText(ViewPaymentScheduleActivity.this, "Reminder Sent", Toast.LENGTH_SHORT).show();
                    }
                };
            }

            @Override
            public void onNo(boolean isChecked) {

            }
        };

        String msg = "Do you want to send payment reminders for all pending bills of " + schedule.name +
                "?" + "\n\nNote: You can send reminder once in 48 Hr.";
        DialogUtils.showCheckboxDialog(this, "Send Reminder",
                msg, "Also send SMS reminder", listener);

    }

    private void confirmDelete() {
        DialogUtils.CheckboxListener listener = new DialogUtils.CheckboxListener() {
            @Override
            public void onYes(boolean isChecked) {
                // The progress indicator is dismissed in both callbacks below.
                showProgress("Deleting schedule");

                BillScheduleRepository l = getSocietyDataLoader().getPaymentTable();
                // The checkbox, labelled as also deleting pending payments, becomes the boolean
                // passed to deleteSchedule.
                l.deleteSchedule(initState(), schedule.societyId, schedule.id, isChecked, new TaskCallback<Void>() {

                    @Override
                    protected void onWarn(int ec, String rm) {
                        dismiss();
                        errorHandler.showError(rm);
                    }

                    @Override
                    protected void onSuccess(Void bool) {
                        dismiss();
                        // Code 17 with type removed; onBroadcastReceived here ignores removed so a
                        // deleted schedule is not fetched again.
                        Intent i = new Intent("action");
                        i.putExtra("code", 17);
                        i.putExtra("scheduleId", schedule.id);
                        i.putExtra("type", "removed");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                        Toast.makeText(ViewPaymentScheduleActivity.this, "Schedule Deleted", Toast.LENGTH_SHORT).show();
                        // The screen closes only after the repository reports success.
                        finish();
                    }
                });
            }

            @Override
            public void onNo(boolean isChecked) {

            }
        };

        DialogUtils.showCheckboxDialog(this, "Delete Confirmation", "This action cannot be reversed. Are you sure you want to delete the schedule", "Also delete pending schedule payments", listener);
    }

    private void downloadScheduleReport() {
        errorHandler.dismissSnackbar();
        // The millisecond timestamp gives each download a distinct file name.
        String fileName = "Report_" + schedule.name + "_" + scheduleId + "_" + new Date().getTime() + ".pdf";
        // The status report is tied to the selected billing instance, while the pending report
        // below always sends instance=0.
        String link = "/rest/societies/" + societyId + "/payment/schedules/" + scheduleId +
                "/report?type=instance&instance=" + selectedDate.getTime();
        String title = "Payment Schedule Status";
        DialogUtils.downloadFile(this, initState(), errorHandler, link, fileName, title);
    }

    private void downloadPendingReport() {
        errorHandler.dismissSnackbar();
        String fileName = "PendingPayments_" + schedule.name + "_" + scheduleId + "_" + new Date().getTime() + ".pdf";
        String link = "/rest/societies/" + societyId + "/payment/schedules/" + scheduleId +
                "/report?type=pending&instance=0";
        String title = "Payment Schedule Pending Payments";
        DialogUtils.downloadFile(this, initState(), errorHandler, link, fileName, title);
    }

    private void saveScheduleState() {

        // Dismissed in both callbacks.
        showCurrentProgress();

        BillScheduleRepository l = getSocietyDataLoader().getPaymentTable();
        l.saveSchedule(initState(), schedule, new TaskCallback<SocietyBillSchedule>() {

            @Override
            protected void onWarn(int ec, String rm) {
                dismiss();
                errorHandler.showError(rm);
            }

            @Override
            protected void onSuccess(SocietyBillSchedule o) {
                // Code 17 with type updated; when delivered to this activity, onBroadcastReceived
                // refetches the schedule.
                Intent i = new Intent("action");
                i.putExtra("code", 17);
                i.putExtra("scheduleId", o.id);
                i.putExtra("type", "updated");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

                // Subtitle and toast follow the saved schedule returned by the repository, not the
                // local edit.
                if (o.paused || o.iterations == 0) {
                    Toast.makeText(ViewPaymentScheduleActivity.this, "Paused...", Toast.LENGTH_SHORT).show();
                    toolbar.setSubtitle("PAUSED");
                } else {
                    Toast.makeText(ViewPaymentScheduleActivity.this, "Started...", Toast.LENGTH_SHORT).show();
                    toolbar.setSubtitle("");
                }

                // Replaced before updateMenuVisibility so the start and pause items reflect the
                // saved state.
                schedule = o;
                updateMenuVisibility();
                dismiss();
            }
        });
    }


    private void requestScheduleReportPermission() {
        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Both report actions share request code 8, so the flags decide which download runs
            // after the grant.
            awaitingScheduleReport = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            return;
        }
        // Permission already held, so the download starts at once.
        downloadScheduleReport();
    }

    private void requestPendingReportPermission() {
        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            awaitingPendingReport = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            return;
        }
        downloadPendingReport();
    }

    @Override
    public void onRequestPermissionsResult(int RequestCode, String[] Permissions, int[] GrantResults) {
        super.onRequestPermissionsResult(RequestCode, Permissions, GrantResults);

        if (RequestCode == 8) {
            // Only the first result is checked, since a single permission is requested. If denied,
            // the flags stay set until a later grant.
            if (GrantResults.length > 0 && GrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If both flags are set, one grant starts both downloads, pending report first.
                if (awaitingPendingReport) {
                    awaitingPendingReport = false;
                    downloadPendingReport();
                }
                if (awaitingScheduleReport) {
                    awaitingScheduleReport = false;
                    downloadScheduleReport();
                }
            }
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        if (code == 17) {
            String s = intent.getStringExtra("type");
            // Removals are skipped; a delete arriving from this screen has already closed it.
            if (s != null && s.compareTo("removed") == 0) {
                return;
            }
            // Refetching checks the repository cache before reloading; the work is moved to the UI
            // thread.
            getActivity().runOnUiThread(this::fetchSchedule);
        } else if (code == 39) {
            // Code 39 reloads only the payments for the current date, keeping the apartment list.
            runOnUiThread(this::loadPayments);
        }
    }
}

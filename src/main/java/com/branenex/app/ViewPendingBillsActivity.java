/*
 * Shows a society's pending bills grouped per flat and lets the user filter them, open one,
 * download reports, and send payment reminders. loadPendingBills stores the full server list in
 * pendingBills. applySearchFilter then pushes either that list or a filtered copy into the
 * adapter, so typing in the search box and reloading both refresh the list the same way. The PDF
 * report and the invoice zip both need write-storage permission. When it is missing, a flag
 * records which action asked, and onRequestPermissionsResult resumes that action once permission
 * is granted. A broadcast with result code 39 reloads the list.
 */
package com.branenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.branenex.model.PaymentFrequency;
import com.branenex.model.PendingFlatBillSummary;
import com.branenex.model.ResourceState;

import app.api.ApiSession;
import app.api.PaymentsApi;
import app.api.ApiCallback;
import app.api.UrlService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class ViewPendingBillsActivity extends BaseActivity {

    /**
     * Read from the intent extra, defaulting to 0 when absent. It is built into every endpoint
     * path here and passed on to each activity started from a row click.
     */
    private long societyId;
    private ErrorHandler messageHelper;
    private PendingBillAdapter billAdapter;
    /**
     * Both this flag and pendingInvoiceDownload are set only when a permission request is issued.
     * onRequestPermissionsResult reads them for request code 8 and then clears them, since both
     * downloads share that request code.
     */
    private boolean pendingMemberReport;
    private boolean pendingInvoiceDownload;

    /**
     * Initialized to an empty string in onCreate, before the search listener or any load can call
     * applySearchFilter, which calls isEmpty on it.
     */
    private String searchQuery;

    /**
     * Unfiltered result of the last successful load, replaced wholesale on each success and kept
     * unchanged when a load fails.
     */
    private List<PendingFlatBillSummary> pendingBills = new ArrayList<>();

    private View emptyView;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pending_bills);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        Intent intentData = getIntent();
        societyId = intentData.getLongExtra("societyId", 0);
        boolean isAdmin = intentData.getBooleanExtra("isAdmin", false);

        emptyView = findViewById(android.R.id.empty);

        SearchView searchView =
                findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);

        listView = findViewById(R.id.payments);

        messageHelper = new ErrorHandler(this);
        // isAdmin from the intent is used only here, to configure the adapter.
        billAdapter = new PendingBillAdapter(this, isAdmin,
                new ApartmentActions(this, messageHelper, this));
        listView.setAdapter(billAdapter);

        searchQuery = "";
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change refilters the current list at once. Returning false leaves the
                // SearchView's default handling in place.
                searchQuery = newText;
                applySearchFilter();
                return false;
            }
        });

        listView.setOnItemClickListener(this::onPendingItemClick);

        // First load; later reloads come only from the result-code-39 broadcast.
        loadPendingBills();
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int resultCode) {
        if (resultCode == 39) {
            // The reload is posted to the UI thread so that its start and the later list update
            // run on the main thread.
            getActivity().runOnUiThread(this::loadPendingBills);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_pending_bill, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The download and invoice items go through a permission check first; the reminder item
        // needs no permission.
        if (id == R.id.action_download) {
            checkReportPermission();
            return true;
        }
        if (id == R.id.action_send_reminder) {
            showSendReminderDialog();
            return true;
        }
        if (id == R.id.action_invoice) {
            checkInvoiceDownloadPermission();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void checkReportPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingMemberReport = true;
            // Request code 8 is shared with the invoice download, so pendingMemberReport is what
            // tells the result handler to resume this report.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            promptIncludeMembers();
        }
    }

    private void promptIncludeMembers() {
        messageHelper.dismissSnackbar();
        // Both answers save to the same file name, for example pending_apartment_payments_12.pdf
        // for society 12. The only difference is that Yes adds includeNames=true to the report
        // endpoint.
        DialogUtils.showYesNoDialog(this, "Include Member", "Do you want to include flat member name in the report?"
                , true, new DialogUtils.YesNoListener() {
            @Override
            public void onYes() {
                String fileToSave = "pending_apartment_payments_" + societyId + ".pdf";
                String endPoint = "/rest/societies/" + societyId + "/apartments/payments/report/pending?includeNames=true";
                DialogUtils.downloadFile(ViewPendingBillsActivity.this, initState(), messageHelper, endPoint,
                        fileToSave, "Pending Payments From All Apartments");
            }

            @Override
            public void onNo() {
                String fileToSave = "pending_apartment_payments_" + societyId + ".pdf";
                String endPoint = "/rest/societies/" + societyId + "/apartments/payments/report/pending";
                DialogUtils.downloadFile(ViewPendingBillsActivity.this, initState(), messageHelper, endPoint,
                        fileToSave, "Pending Payments From All Apartments");
            }
        });
    }

    private void checkInvoiceDownloadPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pendingInvoiceDownload = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            confirmInvoiceDownload();
        }
    }

    /**
     * Matches are case-insensitive substrings of the apartment short name. For example, the query
     * "b2" keeps a flat named "B204" because "b204" contains "b2". With an empty query the adapter
     * gets pendingBills itself rather than a copy.
     */
    private void applySearchFilter() {
        if (searchQuery.isEmpty()) {
            billAdapter.setItems(pendingBills);
        } else {
            List<PendingFlatBillSummary> filtered = new ArrayList<>();
            for (PendingFlatBillSummary summary : pendingBills) {
                if (summary.apartment.shortName.toLowerCase().contains(searchQuery.toLowerCase())) {
                    filtered.add(summary);
                }
            }
            billAdapter.setItems(filtered);
        }
    }

    private void loadPendingBills() {
        Call<List<PendingFlatBillSummary>> call = initState()
                .loadingDialog
                .createService(PaymentsApi.class)
                .listPendingSummaries(societyId);
        // Constructing the callback object is what issues the call. On failure only an error is
        // shown, so the previously loaded list stays on screen.
        new ApiCallback<List<PendingFlatBillSummary>>(call, initState(), this) {

            @Override
            public void onError(int responseCode, String errorMessage) {
                messageHelper.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<PendingFlatBillSummary> paymentStatusList) {
                pendingBills = paymentStatusList;

                // The empty view is attached only after a successful load, so the placeholder does
                // not appear while the first request is still pending.
                listView.setEmptyView(emptyView);
                // Reapplies the current query so a reload keeps the user's filter.
                applySearchFilter();
            }
        };
    }

    private void confirmInvoiceDownload() {
        // Asks for confirmation before the zip download; confirming runs downloadLatestInvoices.
        DialogUtils.showMessageDialog(this, "Download Pending Invoices", "Do you want to download latest invoice of all flats?",
                true, this::downloadLatestInvoices);
    }

    private void downloadLatestInvoices() {
        // Requests only pending bills and only each flat's latest bill, saved as one zip file.
        String endPoint = "/rest/societies/" + societyId + "/payments/filter/invoices/download?type=pending&lastBillOnly=true";
        DialogUtils.downloadFile(ViewPendingBillsActivity.this, initState(), messageHelper, endPoint,
                "Pending_Latest_Invoices.zip", "Pending Latest Invoices");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 8) {
            // If both flags were set by two requests before the result arrived, both actions run
            // here, one after the other.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingMemberReport) {
                    promptIncludeMembers();
                }

                if (pendingInvoiceDownload) {
                    confirmInvoiceDownload();
                }
            }

            // Flags are cleared whether permission was granted or denied, so a denied request does
            // not fire its action on some later grant.
            pendingMemberReport = false;
            pendingInvoiceDownload = false;
        }
    }

    private void onPendingItemClick(AdapterView<?> parent, View view, int position, long id) {
        PendingFlatBillSummary summary = billAdapter.getItem(position);
        Intent intent;
        // A flat with exactly one pending bill opens that bill directly through lastBillId. Any
        // other count, including zero, opens the group payment screen for the apartment instead.
        if (summary.billCount == 1) {
            intent = new Intent(this, SocietyBillActivity.class);
            intent.putExtra("paymentId", summary.lastBillId);
        } else {
            intent = new Intent(this, GroupPaymentActivity.class);
            intent.putExtra("apartmentId", summary.apartment.id);
        }
        // Both target screens receive the society id.
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    /**
     * The schedule picker comes first. Once a category is chosen, a confirmation dialog with two
     * checkboxes appears, and pressing Yes sends the reminder request.
     */
    private void showSendReminderDialog() {
        SchedulePickerDialog pickerDialog = SchedulePickerDialog.newInstance(false,
                "Select Reminder Category");
        pickerDialog.setListener(new SchedulePickerDialog.SchedulePickerListener() {
            @Override
            public void onScheduleSelected(long scheduleId, short planCode, final PaymentFrequency paymentFrequency, String categoryName) {
                String message = "";
                // Only a positive scheduleId names a specific category in the prompt; otherwise
                // the message asks about all pending bills without a category.
                if (scheduleId > 0) {
                    message = " of " + categoryName;
                }

                // Both checkboxes come from one inflated layout that is then set as the dialog's
                // view, so their states are read only when Yes is pressed.
                View checkBoxView = View.inflate(ViewPendingBillsActivity.this, R.layout.dialog_checkbox2, null);
                CheckBox checkBox = checkBoxView.findViewById(R.id.checkbox);
                checkBox.setText("Send reminder to defaulters only");
                CheckBox checkBox2 = checkBoxView.findViewById(R.id.checkbox1);
                checkBox2.setText("Also send SMS reminder");
                AlertDialog.Builder builder = new AlertDialog.Builder(ViewPendingBillsActivity.this
                        , R.style.AlertDialogTheme);
                builder.setTitle("Send Reminder");
                builder.setMessage("Do you want to send payment reminders for all pending bills" + message
                        + "?\n\nNote: You can send reminder once in 48 Hr.");
                builder.setView(checkBoxView).setCancelable(false).setPositiveButton(ViewPendingBillsActivity.this.getString(android.R.string.yes),
                        (dialog, which) -> {
                            // The reminder URL is absolute, built from the session's base URL. For
                            // example, society 12, scheduleId 5, planCode 2, SMS checked and
                            // defaulters unchecked give
                            // .../rest/societies/12/payments/pending/reminder?sendSms=true&targetId=5&targetCode=2&defaulter=false.
                            String baseUrl = ApiSession.initialize(ViewPendingBillsActivity.this.getApplicationContext(), ApiConfig.getBaseUrl()).getBaseUrl();
                            String url = baseUrl + "/rest/societies/" + societyId + "/payments/pending/reminder?sendSms=" + checkBox2
                                    .isChecked() + "&targetId=" + scheduleId + "&targetCode=" + planCode
                                    + "&defaulter=" + checkBox.isChecked();
                            // The prebuilt URL is passed whole to fetchResourceState rather than
                            // going through a typed endpoint method.
                            Call<ResourceState> call = initState().loadingDialog.createService(UrlService.class).fetchResourceState(url);
                            new ApiCallback<ResourceState>(call, initState(), ViewPendingBillsActivity.this) {
                                @Override
                                public void onError(int responseCode, String errorMessage) {
                                    messageHelper.showError(errorMessage);
                                }

                                @Override
                                public void onSuccess(ResourceState resourceState) {
                                    // Success only shows a toast; the pending list is not
                                    // reloaded.
                                    Toast.makeText(ViewPendingBillsActivity.this, "Reminder Sent", Toast.LENGTH_SHORT).show();
                                }
                            };
                        }).setNegativeButton(ViewPendingBillsActivity.this.getString(android.R.string.no), (dialog, which) -> dialog.cancel()).show();
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onNoSchedulesFound() {

            }
        });
        // Schedules start loading only after the listener is attached, so a selection always has a
        // handler.
        pickerDialog.loadSchedules(societyId, false, false, (short) 0, 0L,
                getSocietyDataLoader(), this, messageHelper);
    }
}

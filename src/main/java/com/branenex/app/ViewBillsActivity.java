/*
 * Shows a society's bills in a list fetched from the server with a filter query string, and
 * narrows the loaded rows locally with a search box. onCreate binds the filter widgets, resets the
 * filters to the default "recent=true" query and loads the apartment map. Only when that map
 * arrives does loadBills fetch and build rows, because loadBills returns early without it. Each
 * picker sets a field and calls applyFilters, which rebuilds filterQuery and reloads. The report,
 * invoice and receipt downloads reuse the same filterQuery, and each first checks storage
 * permission, keeping a pending flag until the permission result comes back.
 */
package com.branenex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.api.ApiCallback;
import app.api.DateUtils2;
import app.api.PaymentsApi;
import app.callback.TaskCallback;
import com.branenex.model.Apartment;
import com.branenex.model.PaymentFrequency;
import com.branenex.model.PaymentMode;
import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyBuilding;
import com.branenex.model.SocietyTag;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class ViewBillsActivity extends BaseActivity {

    private long societyId;
    /**
     * Appended after "?" to the filter endpoint in loadBills and in all three download URLs. The
     * default value "recent=true" is also how updateFilterLabel tells that no filter is applied.
     */
    private String filterQuery = "recent=true";
    /**
     * Stays null until loadApartmentMap delivers it. loadBills does nothing while it is null, and
     * buildRows needs it to turn bills into rows.
     */
    private LongSparseArray<Apartment> apartments;
    /**
     * Defaults to the 30 days ending at creation. Both fields become null after the date is
     * removed. The range only enters filterQuery when applyFilters runs, because setupDefaults
     * starts the query as "recent=true".
     */
    private Date startDate = DateUtils2.subtractDays(new Date(), 30), endDate = new Date();
    private String type;
    private PaymentMode paymentMode;
    /**
     * Paired with scheduleType, which decides whether this id is sent as scheduleId or
     * importConfigId.
     */
    private long scheduleId;
    private short scheduleType;
    private long tagId;
    /**
     * Zero means no selection for both ids. applyFilters sends flatId in preference to blockId.
     */
    private long flatId;
    private long blockId;

    private TextView applyFilterText, dateText, typeText, paymentModeText, schedulesText, tagsText, flatText, blockText;
    private View clearFilterButton, filterConditions, removeDateButton, emptyView;
    private ImageView expandButton;

    private ListView paymentsList;
    private boolean filterExpanded;
    private BillListAdapter adapter;
    private String searchQuery="";
    /**
     * Full row list from the last successful load. filterBills derives the visible rows from it
     * without another server call.
     */
    private List<BillDraft> bills = new ArrayList<>();
    private ErrorHandler errorHandler;
    /**
     * Each flag is set when its menu action has to wait for the storage permission.
     * onRequestPermissionsResult resumes the matching action.
     */
    private boolean pendingReportDownload, pendingInvoiceDownload, pendingReceiptDownload;

    @Override
    protected void onBroadcastReceived(Intent intent, int msgType) {
        // Message type 39 reloads the bills with the current filterQuery, posted to the UI thread.
        if( msgType == 39) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadBills();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_bills);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent data = getIntent();
        // Defaults to 0 when the extra is absent. The id is embedded in every REST path built
        // here.
        societyId = data.getLongExtra("societyId", 0);
        boolean isAdmin = data.getBooleanExtra("isAdmin", false);
        applyFilterText = findViewById(R.id.applyFilter);
        clearFilterButton = findViewById(R.id.clearFilter);
        expandButton = findViewById(R.id.expandButton);
        filterConditions = findViewById(R.id.filterConditions);
        dateText = findViewById(R.id.date);
        removeDateButton = findViewById(R.id.removeDate);
        typeText = findViewById(R.id.typeText);
        paymentModeText = findViewById(R.id.paymentMode);
        schedulesText = findViewById(R.id.schedules);
        tagsText = findViewById(R.id.tags);
        flatText = findViewById(R.id.flat);
        blockText = findViewById(R.id.selectBlock);
        emptyView = findViewById(android.R.id.empty);
        SearchView searchView = findViewById(R.id.searchView);
        paymentsList = findViewById(R.id.payments);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        errorHandler = new ErrorHandler(this);
        adapter = new BillListAdapter(this, true, true,  isAdmin, new ApartmentActions(this, errorHandler, this));
        paymentsList.setAdapter(adapter);
        if( startDate != null) {
            DateFormat df = SimpleDateFormat.getDateInstance();
            dateText.setText("From " + df.format(startDate) + " To " + df.format(endDate));
        }

        // A tap opens the bill's detail screen through onBillClicked.
        paymentsList.setOnItemClickListener((parent, view, position, id) -> onBillClicked(parent, view, position, id));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters the already loaded rows locally, with no server call.
                // Returning false leaves the SearchView's own handling in place.
                searchQuery = newText;
                filterBills();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        // The label and the arrow share one listener, so either of them toggles the filter panel.
        View.OnClickListener expand = this::onExpandClicked;
        applyFilterText.setOnClickListener( expand );
        expandButton.setOnClickListener( expand);

        clearFilterButton.setOnClickListener( this::clearFilters);
        dateText.setOnClickListener( this::onDateClicked);
        removeDateButton.setOnClickListener(this::onClearDateClicked);
        typeText.setOnClickListener( this::onTypeClicked );
        paymentModeText.setOnClickListener(this::onPaymentModeClicked);
        schedulesText.setOnClickListener(this::onScheduleClicked);
        tagsText.setOnClickListener(this::onTagClicked);
        flatText.setOnClickListener(this::onFlatClicked);
        blockText.setOnClickListener(this::onBlockClicked);
        // Must run after the views are bound, because it sets their texts and visibility. It also
        // sets filterQuery to "recent=true" for the first load.
        setupDefaults();
        // onUpdate stores the map and triggers the first loadBills. onWarn shows the message
        // instead. dismiss() is called on both paths.
        getSocietyDataLoader().getApartmentTable().loadApartmentMap(initState(), societyId, false, new TaskCallback<LongSparseArray<Apartment>>() {
            @Override
            protected void onWarn(int warnCode, String message) {
                dismiss();
                errorHandler.showError(message);
            }

            @Override
            protected void onUpdate(LongSparseArray<Apartment> updatedApartments) {
                apartments = updatedApartments;
                loadBills();
                dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_bills, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The three download items follow one pattern. If the storage permission is missing, the
        // item sets its pending flag, requests the permission with code 8 and returns true so the
        // menu event is consumed.
        if (id == R.id.action_download) {
            if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                pendingReportDownload = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                return true;
            }
            showReportOptions();
            return true;
        }
        if (id == R.id.action_invoice) {
            if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                pendingInvoiceDownload = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                return true;
            }
            downloadInvoices();
            return true;
        }
        if (id == R.id.action_receipt) {
            if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                pendingReceiptDownload = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
                return true;
            }
            downloadReceipts();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All three requests share code 8, so the pending flags decide what resumes. Only the
        // first set flag, checked in the order report, invoice, receipt, is cleared and run. When
        // the permission is denied, nothing runs and the flags stay set.
        if (requestCode == 8 /** WRITE_EXTERNAL_STORAGE **/) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingReportDownload) {
                    pendingReportDownload = false;
                    showReportOptions();
                } else if (pendingInvoiceDownload) {
                    pendingInvoiceDownload = false;
                    downloadInvoices();
                } else if (pendingReceiptDownload) {
                    pendingReceiptDownload = false;
                    downloadReceipts();
                }
            }
        }
    }

    private void downloadInvoices() {
        // Checks the adapter's count, which is the search-narrowed subset. For example, if the
        // search text hides every row, the download is refused even though filterQuery would match
        // bills on the server.
        if (adapter.getCount() <= 0) {
            errorHandler.showError("No bills to download. Please apply filter and try again.");
            return;
        }
        DialogUtils.showMessageDialog(this, "Download Invoices",
                "Do you want to download all invoice with selected filter(s)?", true,
                new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        // Uses filterQuery, not the search text, so the archive covers everything
                        // the server-side filter matches.
                        String url = "/rest/societies/" + societyId + "/payments/filter/invoices/download?" + filterQuery;
                        DialogUtils.downloadFile(ViewBillsActivity.this, initState(), errorHandler, url, "All_Invoices.zip", "Bulk Download Invoices");
                    }
                });
    }

    private void downloadReceipts() {
        if (adapter.getCount() <= 0) {
            errorHandler.showError("No bills to download. Please apply filter and try again.");
            return;
        }
        DialogUtils.showMessageDialog(this, "Download Receipts",
                "Do you want to download all receipts with selected filter(s)?", true,
                new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        String url = "/rest/societies/" + societyId + "/payments/filter/receipts/download?" + filterQuery;
                        DialogUtils.downloadFile(ViewBillsActivity.this, initState(), errorHandler, url, "All_Receipts.zip", "Bulk Download Receipts");
                    }
                });
    }

    private void showReportOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        CharSequence[] items = {"Basic Report", "Itemised Report"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is 0 for Basic and 1 for Itemised, giving detailed=false or detailed=true.
                // With the default filter the URL ends in "report?recent=true&detailed=false".
                String url = "/rest/societies/" + societyId + "/payments/filter/report?" + filterQuery + "&detailed=" + (which == 1);
                DialogUtils.downloadFile(ViewBillsActivity.this, initState(), errorHandler, url, "Bills_Report.xlsx", "Bills Report");
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the query from the filter fields in a fixed order. For example, startDate 1000,
     * endDate 2000, flatId 5 and type "paid" give
     * "startDate=1000&endDate=2000&flatId=5&type=paid".
     */
    private void applyFilters() {
        String filters = "";
        // endDate is set and cleared together with startDate in onRangeChosen and
        // onClearDateClicked, so checking startDate covers both.
        if (startDate != null) {
            filters += "startDate=" + startDate.getTime() + "&endDate=" + endDate.getTime();
        }
        // A chosen flat takes precedence, and blockId is ignored while flatId is set.
        if (flatId > 0) {
            filters += "&flatId=" + flatId;
        } else if (blockId > 0) {
            filters += "&blockId=" + blockId;
        }
        if (type != null) {
            filters += "&type=" + type;
        }
        if (paymentMode != null) {
            filters += "&paymentMode=" + paymentMode.toString();
        }
        if (scheduleId > 0 ) {
            // 1 selects a payment schedule, 4 an import configuration
            if (scheduleType == 1) {
                filters += "&scheduleId=" + scheduleId;
            } else if (scheduleType == 4) {
                filters += "&importConfigId=" + scheduleId;
            }
        }
        if (tagId > 0) {
            filters += "&tagId=" + tagId;
        }
        // With no condition set, the error is shown and filterQuery, the list and the label keep
        // their previous state.
        if (filters.isEmpty()) {
            errorHandler.showError("Please select a filter condition");
            return;
        }
        filterQuery = filters;
        loadBills();
        // updateFilterLabel replaces this text with a record count once the load succeeds.
        applyFilterText.setText("Filters Applied");
        clearFilterButton.setVisibility(View.VISIBLE);
    }

    private void onBillClicked(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current rows, which may be a search-filtered subset, so
        // the row comes from the adapter rather than from bills.
        BillDraft billItem = adapter.getItem(position);
        SocietyBillActivity.startPaymentActivity(this, societyId, billItem.bill);
    }

    private void onExpandClicked(View view) {
        // Collapsing also hides the remove-date button. Expanding shows that button only while a
        // date range is set.
        if( filterExpanded) {
            filterConditions.setVisibility(View.GONE);
            removeDateButton.setVisibility(View.GONE);
            expandButton.setImageResource(R.drawable.arrow_down);
        } else {
            filterConditions.setVisibility(View.VISIBLE);
            if( startDate != null) {
                removeDateButton.setVisibility(View.VISIBLE);
            }
            expandButton.setImageResource(R.drawable.arrow_up);
        }
        filterExpanded = !filterExpanded;
        // With the default query, the label text depends on filterExpanded, so it is refreshed
        // after the toggle.
        updateFilterLabel();
    }

    private void onFlatClicked(View view) {
        ApartmentPickerFragment picker = ApartmentPickerFragment.newInstance(societyId, 0, true, false);
        picker.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {
            @Override
            public void onError(String error) {
                errorHandler.showError(error);
            }

            @Override
            public void onApartmentSelected(Apartment apartment) {
                flatText.setText((apartment).shortName);
                // The flat filter applies at once. Only clearFilters resets flatId to 0.
                flatId = (apartment).id;
                applyFilters();
            }
        });
        picker.show(getSupportFragmentManager(), "apartmentPicker");
    }

    private void onBlockClicked(View view) {
        BlockPickerDialog blockPicker  = BlockPickerDialog.newInstance(societyId, false, false);
        blockPicker.setListener(new BlockPickerDialog.BlockPickerListener() {
            @Override
            public void onBlockSelected(SocietyBuilding block, String blockNames) {
                // A null block means "any", so blockId returns to 0 and the block filter is
                // dropped.
                if (block == null) {
                    blockText.setText(R.string.any);
                    blockId = 0;
                } else {
                    blockText.setText(blockNames);
                    blockId = block.id;
                }
                applyFilters();
            }

            @Override
            public void onError(String error) {
                errorHandler.showError(error);
            }

            @Override
            public void onCancelled() {

            }
        });
        blockPicker.show(getSupportFragmentManager(), "blockPicker");
    }

    private void clearFilters(View view) {
        // Resets the picker fields and the query, but leaves startDate, endDate and dateText as
        // they are. The next applyFilters therefore includes the date range again if startDate is
        // set.
        setupDefaults();
        loadBills();
    }

    /**
     * The default selections, set on start and by clearFilters().
     */
    private void setupDefaults() {
        clearFilterButton.setVisibility(View.GONE);
        removeDateButton.setVisibility(View.GONE);
        // The next loadBills fetches the server's recent bills, and updateFilterLabel treats this
        // value as unfiltered.
        filterQuery = "recent=true";
        applyFilterText.setText("Apply Filters");
        type = null;
        paymentMode = null;
        scheduleId = 0;
        scheduleType = 0;
        tagId = 0;
        flatId = 0;
        blockId = 0;
        typeText.setText(R.string.any);
        paymentModeText.setText(R.string.any);
        schedulesText.setText(R.string.any);
        tagsText.setText(R.string.any);
        flatText.setText(R.string.any);
        blockText.setText(R.string.any);
    }

    private void onDateClicked(View view) {
        // After the range has been removed (end is null), the dialog opens on the 30 days ending
        // now.
        Date start = startDate, end = endDate;
        if (end == null) {
            end = new Date();
            start = DateUtils2.subtractDays(end, 30);
        }
        DialogUtils.showClearableDateRangeDialog(this, start, end, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date start, Date end) {
                // The chosen range is shown and applied at once. onRangeCleared below leaves every
                // filter as it is.
                startDate = start;
                endDate = end;
                DateFormat df = SimpleDateFormat.getDateInstance();
                dateText.setText("From " + df.format(startDate) + " To " + df.format(endDate));
                removeDateButton.setVisibility(View.VISIBLE);
                applyFilters();
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    private void onClearDateClicked(View view) {
        // If no other condition is set, applyFilters shows its error, and the previous filterQuery
        // and bill list stay in place.
        startDate = null;
        endDate = null;
        dateText.setText(R.string.any);
        removeDateButton.setVisibility(View.GONE);
        applyFilters();
    }

    private void onTypeSelected(final String[] types, DialogInterface dialog, int which) {
        typeText.setText( types[which]);
        // The list index maps to the server's type string. For example, index 2 gives
        // "pending-verification". Index 0 ("Any") and anything unmatched give null, so no type
        // parameter is sent.
        switch (which) {
            case 1:
                type = "pending";
                break;
            case 2:
                type = "pending-verification";
                break;
            case 3:
                type = "paid";
                break;
            case 4:
                type = "advance";
                break;
            case 5:
                type = "refund";
                break;
            default:
                type = null;
                break;
        }
        applyFilters();
        dialog.dismiss();
    }

    private void onTypeClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        final String[] types = { "Any", "Pending", "Pending Verification", "Paid", "Advance Payments", "Refund"};
        builder.setItems(types, (dialog, which) -> onTypeSelected(types, dialog, which));
        builder.show();
    }

    private void onPaymentModeClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        final CharSequence[] modes = { "Any", "Cash", "Cheque", "NEFT/IMPS/Other", "UPI", "Paytm", "Mobikwik", "Instamojo"};
        builder.setItems(modes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                paymentModeText.setText( modes[which]);
                // The index maps to a PaymentMode whose toString() goes into the query. For
                // example, 3 ("NEFT/IMPS/Other") becomes BankTransfer and 7 becomes OnlinePayment.
                // Index 0 gives null, which drops the parameter.
                switch (which) {
                    case 1:
                        paymentMode = PaymentMode.Cash;
                        break;
                    case 2:
                        paymentMode = PaymentMode.Cheque;
                        break;
                    case 3:
                        paymentMode = PaymentMode.BankTransfer;
                        break;
                    case 4:
                        paymentMode = PaymentMode.UPI;
                        break;
                    case 5:
                        paymentMode = PaymentMode.Paytm;
                        break;
                    case 6:
                        paymentMode = PaymentMode.Mobikwik;
                        break;
                    case 7:
                        paymentMode = PaymentMode.OnlinePayment;
                        break;
                    default:
                        paymentMode = null;
                        break;
                }
                applyFilters();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void onScheduleClicked(View view) {
        SchedulePickerDialog picker = SchedulePickerDialog.newInstance(false, null);
        picker.setListener(new SchedulePickerDialog.SchedulePickerListener() {
            @Override
            public void onScheduleSelected(long id, short type, PaymentFrequency paymentFrequency, String name) {
                // An id of 0 means any schedule and removes the filter. Type 1 is labelled as a
                // schedule and every other type as an import, but only types 1 and 4 add a query
                // parameter.
                scheduleId = id;
                scheduleType = type;
                if (id == 0) {
                    schedulesText.setText(R.string.any);
                } else {
                    if (type == 1) {
                        schedulesText.setText("Schedule: " + name);
                    } else {
                        schedulesText.setText("Import: " + name);
                    }
                }
                applyFilters();
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onNoSchedulesFound() {
            }
        });
        // Passes the current scheduleType and scheduleId along with the society's data loader.
        picker.loadSchedules(societyId, false, false, scheduleType, scheduleId, getSocietyDataLoader(), this, errorHandler);
    }

    private void onTagClicked(View view) {
        TagPickerFragment tagPicker = TagPickerFragment.newInstance(societyId);
        tagPicker.setTagPickerListener(new TagPickerFragment.TagPickerListener() {
            @Override
            public void onTagPicked(SocietyTag societyTag) {
                // The chosen tag applies at once. Cancelling leaves tagId unchanged.
                tagId = societyTag.id;
                tagsText.setText(societyTag.tag);
                applyFilters();
            }

            @Override
            public void onPickerCancelled() {

            }
        });
        tagPicker.show(getSupportFragmentManager(), "tagPicker");
    }

    /*
     *  HELPER
     */
    private void loadBills() {
        // Calls made before the apartment map arrives are dropped. onUpdate then loads with
        // whatever filterQuery is current at that time.
        if (apartments == null) {
            return;
        }
        PaymentsApi paymentsApi = initState().retrofit.create(PaymentsApi.class);
        // The path has no leading slash and is resolved against the Retrofit base URL. The
        // download paths begin with "/".
        Call<List<SocietyBill>> billLoader = paymentsApi.fetchBills("rest/societies/" + societyId + "/payments/filter?" + filterQuery);
        new ApiCallback<List<SocietyBill>>(billLoader, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<SocietyBill> societyBills) {
                int verificationColor = ContextCompat.getColor(ViewBillsActivity.this, R.color.pendingVerification);
                // Replaces bills wholesale with rows built against the apartment map. filterBills
                // then reapplies the current search text, so the search survives a reload.
                bills = BillListAdapter.buildRows(getActivity(), societyBills, apartments, false, verificationColor);
                filterBills();
                // The empty view is attached only after a load, so the empty message doesn't show
                // before any bills have been fetched.
                paymentsList.setEmptyView(emptyView);
                updateFilterLabel();
            }
        };
    }

    private void filterBills() {
        // The search is a case-insensitive substring match on the trimmed text. Blank text shows
        // every row.
        String query = searchQuery.trim().toLowerCase();
        if (query.isEmpty()) {
            adapter.replaceRows(bills);
        } else {
            List<BillDraft> filtered = new ArrayList<>();
            for (BillDraft billItem : bills) {
                // Matches the title, reference, amount text, description, and the invoice or
                // receipt number when present. For example, "inv" matches a bill whose
                // invoiceNumber is "INV-12". Only the two numbers are null-checked.
                if( billItem.title.toLowerCase().contains(query) ||
                        billItem.reference.toLowerCase().contains(query) ||
                        billItem.amountText.toLowerCase().contains(query) ||
                        billItem.description.toLowerCase().contains(query) ||
                        (billItem.bill.invoiceNumber != null && billItem.bill.invoiceNumber.toLowerCase().contains(query)) ||
                        (billItem.bill.receiptNumber != null && billItem.bill.receiptNumber.toLowerCase().contains(query))) {
                    filtered.add(billItem);
                }
            }
            adapter.replaceRows(filtered);
        }
        // Notified after every replacement, whether the rows were narrowed or not.
        adapter.notifyDataSetChanged();
    }

    private void updateFilterLabel() {
        // There are three label states. With the default query, the label reads "Select Filter and
        // Apply" when expanded and "Showing Recent Bills" when collapsed. Otherwise it shows the
        // adapter's count, which reflects the search: 12 visible rows read "Filtered 12 records".
        if (filterQuery.equals("recent=true")) {
            if (filterExpanded) {
                applyFilterText.setText("Select Filter and Apply");
            } else {
                applyFilterText.setText("Showing Recent Bills");
            }
        } else {
            applyFilterText.setText("Filtered " + adapter.getCount() + " records");
        }
    }

}

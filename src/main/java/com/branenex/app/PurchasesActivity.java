/*
 * Lists a society's expense orders in pages of ten, filtered by state, by vendor or staff member,
 * and by date range; it also offers a filtered report download, an import template link and
 * spreadsheet import. onCreate first fetches BillSettings, so the expense-approval flag is known
 * before loadFirstPage passes it to the adapter. Every filter change writes fields that the
 * request builders read, then calls loadFirstPage, which fetches from the start and installs a
 * scroll listener that calls loadNextPage at the end of the list. loadNextPage uses the last row's
 * id and invoice date as the cursor and uses loadingMore, set under lock, to block overlapping
 * loads. Permission request codes 7 and 8 and activity result code 9 link the menu actions to
 * their callbacks.
 */
package com.branenex.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.ContentAccess;
import app.api.FileUtils;
import app.api.SocietyApi;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.BillSettings;
import com.branenex.model.ExpenseOrder;
import com.branenex.model.FileInfo;
import com.branenex.model.LedgerType;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyStaff;
import com.branenex.model.Vendor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;
import retrofit2.Call;

public class PurchasesActivity extends BaseActivity implements View.OnClickListener, VendorPickerDialog.VendorPickerListener, SocietyStaffPicker.StaffPickerListener
{
    private long societyId;
    private ListView listView;
    private PurchasesAdapter adapter;
    /**
     * State code sent with every list and report request; -3 is the "any" value set by
     * onStateSelected's default case.
     */
    private int stateFilter = -3;
    /**
     * Id of the chosen vendor or staff member, or 0 for none; vendorType says which kind it is.
     */
    private long vendorId = 0;
    /**
     * 0 after a vendor is picked, 1 after a staff member is picked, and -1 again after the staff
     * filter is cleared.
     */
    private int vendorType = -1; //all
    /**
     * Set only by onVendorSaved; picking a vendor or staff member, or clearing either filter,
     * resets it to an empty string.
     */
    private String vendorName = "";
    /**
     * Epoch milliseconds from the date-range dialog; both are 0 when no range is set.
     */
    private long startDate = 0, endDate = 0;
    private TextView stateLabel;
    private TextView dateLabel;
    private TextView vendorLabel;
    private TextView staffLabel;
    private View vendorClearButton;
    private View staffClearButton;
    private ErrorHandler errorDisplay;
    private View emptyView;
    /**
     * Set from BillSettings.expenseApproval > 0 before the first load and passed to
     * replaceItemsFiltered.
     */
    private boolean expenseApprovalRequired;
    /**
     * True while a next-page request is running; set under lock in loadNextPage and cleared in its
     * callbacks.
     */
    private transient boolean loadingMore;
    final private Object lock = new Object();

    @Override
    protected void onBroadcastReceived(Intent intent, int requestCode)
    {
        // Broadcasts with request code 11 reload the first page on the UI thread, because the
        // reload updates views.
        if(requestCode == 11)
        {
            getActivity().runOnUiThread(this::loadFirstPage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        societyId = i.getLongExtra("societyId", 0);
        // Without this extra the add button is hidden, so only callers that pass it let the user
        // create orders.
        boolean canManageExpenses = i.getBooleanExtra("canManageExpenses", false);

        errorDisplay = new ErrorHandler(this);
        listView = findViewById(android.R.id.list);
        View footerView = getLayoutInflater().inflate(R.layout.empty_footer, listView, false);
        // Added as not selectable, so tapping the footer fires no item click.
        listView.addFooterView(footerView, null, false);
        emptyView = findViewById(android.R.id.empty);

        stateLabel = findViewById(R.id.label2);
        vendorLabel = findViewById(R.id.label4);
        vendorClearButton = findViewById(R.id.image1);
        staffLabel = findViewById(R.id.label8);
        staffClearButton = findViewById(R.id.image2);
        dateLabel = findViewById(R.id.label6);
        FloatingActionButton fab = findViewById(R.id.fab);

        if(canManageExpenses)
        {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(PurchasesActivity.this, ExpenseOrderActivity.class);
                    intent.putExtra("societyId", PurchasesActivity.this.societyId);
                    // A new order starts with its debit ledger set to MiscellaneousExpense, passed
                    // by enum name.
                    intent.putExtra("debitDefault", LedgerType.MiscellaneousExpense.toString());
                    PurchasesActivity.this.startActivity(intent);
                }
            });
        }
        else
        {
            fab.hide();
        }

        adapter = new PurchasesAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                PurchasesAdapter.PurchaseItem item = (PurchasesAdapter.PurchaseItem) adapter.getItem(position);

                Intent intent = new Intent(PurchasesActivity.this.getActivity(),
                        ExpenseOrderActivity.class);
                intent.putExtra("orderId", item.order.id);
                // The order's own societyId is passed on here, not this screen's field.
                intent.putExtra("societyId", item.order.societyId);
                PurchasesActivity.this.startActivity(intent);
            }
        });

        // The list loads only after these settings arrive, so if this request fails nothing is
        // listed until a filter change or a broadcast calls loadFirstPage.
        Call<BillSettings> call = initState().retrofit
                .create(SocietyApi.class)
                .getBillSettings(
                        societyId,
                        societyId);
        new ApiCallback<BillSettings>(call, initState(), null) {
            @Override
            public void onError(int code, String message)
            {
                errorDisplay.showError(message);
            }

            @Override
            public void onSuccess(BillSettings billSettings)
            {
                expenseApprovalRequired = (billSettings.expenseApproval > 0);
                loadFirstPage();
            }
        };

        stateLabel.setOnClickListener(this);
        vendorLabel.setOnClickListener(this);
        vendorClearButton.setOnClickListener(this);
        staffLabel.setOnClickListener(this);
        staffClearButton.setOnClickListener(this);
        dateLabel.setOnClickListener(this);
    }

    private void loadFirstPage()
    {
        // Both cursor arguments are 0 for the first page and the page size is 10; the filter
        // fields are read when the call is made, so each filter change takes effect on the next
        // call.
        Call<List<ExpenseOrder>> call = initState().retrofit
                .create(SocietyApi.class)
                .listOrders(
                        societyId,
                        0,
                        0,
                        10,
                        "",
                        stateFilter,
                        startDate,
                        endDate,
                        vendorId,
                        vendorType,
                        vendorName);
        new ApiCallback<List<ExpenseOrder>>(call, initState(), null) {
            @Override
            public void onError(int code, String message)
            {
                errorDisplay.showError(message);
            }

            @Override
            public void onSuccess(List<ExpenseOrder> results)
            {
                // The approval flag from BillSettings goes to the adapter together with the first
                // page.
                adapter.replaceItemsFiltered(results, expenseApprovalRequired);
                adapter.notifyDataSetChanged();
                listView.setEmptyView(emptyView);

                // Each first-page load sets a new listener in place of any earlier one, so paging
                // resumes after a filter change even if an earlier page ended it.
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i)
                    {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {
                        if(visibleItemCount == 0)
                            return;

                        // Loads more only when the last row is on screen and the list holds at
                        // least 10 rows, e.g. 10 orders plus the footer give 11 rows, and rows 0
                        // to 10 on screen reach 11.
                        if((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount >= 10)
                            loadNextPage();
                    }
                });
            }
        };
    }

    private void loadNextPage()
    {
        // With no rows there is no cursor to page from.
        if(adapter.isEmpty())
            return;

        // The lock makes the check and the set a single step, so two scroll events cannot both
        // start a request.
        synchronized (lock) {
            if(loadingMore)
                return;
            loadingMore = true;
        }

        // The cursor is the last row's order id plus its invoice date in milliseconds; the date is
        // read directly, so that row needs an invoice date.
        PurchasesAdapter.PurchaseItem lastItem = (PurchasesAdapter.PurchaseItem) adapter.getItem(adapter.getCount() - 1);
        Call<List<ExpenseOrder>> call = initState().retrofit
                .create(SocietyApi.class)
                .listOrders(
                        societyId,
                        lastItem.order.id,
                        lastItem.order.invoiceDate.getTime(),
                        10,
                        "",
                        stateFilter,
                        startDate,
                        endDate,
                        vendorId,
                        vendorType,
                        vendorName);
        new ApiCallback<List<ExpenseOrder>>(call, initState(), null) {
            @Override
            public void onError(int code, String message)
            {
                // After a failure the listener is removed; the next loadFirstPage installs a new
                // one.
                listView.setOnScrollListener(null);

                errorDisplay.showError(message);

                loadingMore = false;
            }

            @Override
            public void onSuccess(List<ExpenseOrder> results)
            {
                // A page shorter than 10 marks the end of the results.
                if(results.size() < 10)
                    listView.setOnScrollListener(null);

                adapter.replaceItems(results);
                loadingMore = false;
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_expenses, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        // Downloading the report needs write permission first; if it has to be requested, request
        // code 8 resumes the download in onRequestPermissionsResult.
        if (id == R.id.action_report)
        {
            downloadReportWithPermission();
            return true;
        }
        else if(id == R.id.action_download)
        {
            // Opens the import template by URL; if no app can handle the link, the exception is
            // swallowed and the tap does nothing.
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://gateway.example/assets/files/ImportExpenses.xlsx")));
            } catch (ActivityNotFoundException ignored) {
            }

            return true;
        }
        else if(id == R.id.action_upload)
        {
            // Importing needs read permission; if it is missing, request code 7 asks for it, and
            // the picker opens from onRequestPermissionsResult once it is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
                Toast.makeText(this, "Need storage read permissions", Toast.LENGTH_SHORT).show();
            }
            else
            {
                FilePicker.startFilePicker(this, false);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The codes match the requests above, 8 for the report and 7 for the file picker; if
        // permission is denied, nothing more happens.
        if(requestCode == 8)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                downloadReport();
        }
        else if(requestCode == 7)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                FilePicker.startFilePicker(this, false);
        }
    }

    @Override
    protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for request code 9 are handled here.
        if(requestCode != 9)
            return;

        if(data == null)
            return;

        List<Uri> files = FilePicker.getUrisFromIntent(data);
        if(files.isEmpty())
            return;

        ContentResolver resolver = getActivity().getContentResolver();
        ContentAccess upload = getApiService();
        // Only the first picked file is imported, even if several URIs come back.
        Uri file = files.get(0);
        // The file name and content type come from queryFileInfo; a null result stops the import
        // before any stream is opened.
        FileInfo fileInfo = FilePicker.queryFileInfo(resolver, upload, file);
        if(fileInfo == null)
        {
            errorDisplay.showError("Cannot get file details");
            return;
        }

        final InputStream stream;
        try {
            stream = resolver.openInputStream(file);
        } catch (FileNotFoundException e) {
            errorDisplay.showError("Cannot read the file: " + fileInfo.fileName);
            return;
        }

        // openInputStream can return null as well as throw, so both paths show the same error.
        if(stream == null)
        {
            errorDisplay.showError("Cannot read the file: " + fileInfo.fileName);
            return;
        }

        // The stream stays open while the upload runs and is closed in whichever callback fires.
        MultipartBody.Part filePart = FileUtils.streamPart(fileInfo.fileName, stream, fileInfo.contentType);
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<ResourceState> call = api.importOrders(
                societyId,
                filePart);
        new ApiCallback<ResourceState>(call, initState(), this) {
            @Override
            public void onError(int code, String message)
            {
                try {
                    stream.close();
                } catch (Exception ignored) {}

                errorDisplay.showError(message);
            }

            @Override
            public void onSuccess(ResourceState response)
            {
                try {
                    stream.close();
                } catch (Exception ignored) {}

                // A successful import only shows a dialog; the list is not reloaded here.
                DialogUtils.showInfoDialog(PurchasesActivity.this,
                        "Success",
                        "Expenses imported successfully");
            }
        };
    }

    private void downloadReportWithPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        }
        else
            downloadReport();
    }

    private void downloadReport()
    {
        // Sends the same filters as listOrders in a query string; only vendorName is URL-encoded,
        // as the others are numbers. For example, society 5 with no filters gives
        // ?state=-3&startDate=0&endDate=0&vendorId=0&vendorType=-1&vendorName=&addPending=true.
        String apiCall = "/rest/societies/" + societyId + "/purchase/orders/report/filtered" +
                "?state=" + stateFilter +
                "&startDate=" + startDate +
                "&endDate=" + endDate +
                "&vendorId=" + vendorId +
                "&vendorType=" + vendorType +
                "&vendorName=" + Uri.encode(vendorName) +
                "&addPending=true";
        // downloadFile is given the path, the file name expenses.xlsx and a title.
        DialogUtils.downloadFile(this,
                initState(),
                errorDisplay,
                apiCall,
                "expenses.xlsx",
                "Expenses filtered report");
    }

    @Override
    public void onVendorSelected(Vendor vendor)
    {
        // Vendor and staff filters share vendorId, so picking a vendor sets type 0, clears the
        // name filter and resets the staff label to any.
        vendorId = vendor.id;
        vendorType = 0;
        vendorName = "";
        vendorLabel.setText(vendor.name);
        vendorClearButton.setVisibility(View.VISIBLE);
        staffLabel.setText(R.string.any);
        staffClearButton.setVisibility(View.GONE);
        loadFirstPage();
    }

    @Override
    public void onVendorSaved(String name, String contact, boolean isUpdated)
    {
        // A vendor saved from the picker filters by name only; vendorId and vendorType keep their
        // values.
        vendorLabel.setText(name);
        vendorName = name;
        vendorClearButton.setVisibility(View.VISIBLE);
        loadFirstPage();
    }

    @Override
    public void onAddNewSelected()
    {
    }

    @Override
    public void onClick(View view)
    {
        final int id = view.getId();
        if(id == R.id.label2)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            dialogBuilder.setTitle("State");
            dialogBuilder.setItems(R.array.expenseStateFilter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onStateSelected(dialogInterface, i);
                }
            });
            dialogBuilder.show();
        }
        else if(id == R.id.label4)
        {
            VendorPickerDialog.newInstance(societyId,
                    vendorId,
                    false,
                    "",
                    "")
                    .show(getSupportFragmentManager(), "editVendor");
        }
        else if(id == R.id.image1)
        {
            // Clearing the vendor resets the id and the name but not vendorType, unlike the staff
            // clear button below.
            vendorId = 0;
            vendorName = "";
            vendorLabel.setText(R.string.any);
            vendorClearButton.setVisibility(View.GONE);
            loadFirstPage();
            return;
        }
        else if(id == R.id.label8)
        {
            SocietyStaffPicker.newInstance(societyId, false)
                    .show(getSupportFragmentManager(), "editStaff");
        }
        else if(id == R.id.image2)
        {
            // Clearing the staff filter also sets vendorType back to -1, so no filter of either
            // kind remains.
            vendorId = 0;
            vendorType = -1;
            vendorName = "";
            staffLabel.setText(R.string.any);
            staffClearButton.setVisibility(View.GONE);
            loadFirstPage();
            return;
        }
        else if(id == R.id.label6)
        {
            // The dialog opens on the current range, or on today for any end that is not set.
            DialogUtils.showClearableDateRangeDialog(this,
                    startDate > 0 ? new Date(startDate) : new Date(),
                    endDate > 0 ? new Date(endDate) : new Date(),
                    true,
                    new DialogUtils.DateRangeListener() {
                        @Override
                        public void onRangeChosen(Date start, Date end)
                        {
                            // A null start means the range was cleared in the dialog, so both
                            // bounds go back to 0.
                            if(start == null)
                            {
                                startDate = 0;
                                endDate = 0;
                                dateLabel.setText(R.string.any);
                            }
                            else
                            {
                                startDate = start.getTime();
                                endDate = end.getTime();
                                dateLabel.setText(R.string.any);
                                DateFormat df = SimpleDateFormat.getDateInstance();
                                // The label shows both dates in the device's default date format.
                                dateLabel.setText(df.format(startDate) + " to " + df.format(endDate));
                            }

                            loadFirstPage();
                        }

                        @Override
                        public void onRangeCleared()
                        {
                        }
                    });
        }
    }

    @Override
    public void onStaffSelected(SocietyStaff staff)
    {
        // Staff share vendorId with vendors; type 1 marks the id as a staff member, and the vendor
        // label is reset.
        vendorId = staff.id;
        vendorType = 1;
        vendorName = "";
        staffLabel.setText(staff.name);
        staffClearButton.setVisibility(View.VISIBLE);
        vendorLabel.setText(R.string.any);
        vendorClearButton.setVisibility(View.GONE);
        loadFirstPage();
    }

    private void onStateSelected(DialogInterface dialog, int which)
    {
        // Maps list positions to state codes, e.g. position 3 gives 0 (Pending Approval); position
        // 0 and any unknown position give -3 (any).
        switch (which)
        {
            case 1: stateFilter = -1;
                stateLabel.setText("Active");
                break;
            case 2: stateFilter = -2;
                stateLabel.setText("Completed");
                break;
            case 3: stateFilter = 0;
                stateLabel.setText("Pending Approval");
                break;
            case 4: stateFilter = 1;
                stateLabel.setText("Pending Payment");
                break;
            case 5: stateFilter = 3;
                stateLabel.setText("Rejected");
                break;
            case 6: stateFilter = 5;
                stateLabel.setText("Paid");
                break;
            case 7: stateFilter = 6;
                stateLabel.setText("Cancelled");
                break;
            default: stateFilter = -3;
                stateLabel.setText(R.string.any);
                break;
        }

        // Every choice, including "any", reloads the list from the first page.
        loadFirstPage();
    }
}

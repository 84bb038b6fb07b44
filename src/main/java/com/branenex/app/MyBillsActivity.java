/*
 * Shows one society member's bills for a flat across three tabs: pending dues, advances and
 * completed history. On creation it reads society, flat and user ids from the launching intent,
 * fetches that user's flats in the society, and picks one, either through a spinner or by loading
 * a single flat by id. Choosing a flat calls loadSummary, which refills the three list adapters,
 * totals the dues into PaymentSummary, and then lets updateSummaryViews render the tiles. Advances
 * and history page further on scroll, and a flag per list stops a second page request while one is
 * running. Menu actions for recording a payment, adding a bill and downloading a statement or
 * no-dues certificate depend on society permission or flat ownership, and a PaymentUpdated
 * notification or the code 39 broadcast reloads the summary.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.BillCalculator;
import app.api.DateUtils2;
import app.api.PaymentsApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.callback.TaskCallback;

import com.branenex.model.AdvancePaymentBucket;
import com.branenex.model.Apartment;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.ApartmentMemberType;
import com.branenex.model.FlatDiscount;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.PaymentDetails;
import com.branenex.model.SocietyBill;
import com.branenex.model.SocietyMemberPaymentsSummary;
import com.branenex.model.SocietyPermissions;
import com.branenex.model.User;

import feedback.FeedbackDialog;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the ManualPaymentListener so that AcceptPaymentDialog results arrive in
 * onPaymentSubmitted. It is also the single click listener for the pay-total, add-advance,
 * discount-label and advance-total views, which onClick tells apart by view id.
 */
public class MyBillsActivity extends BaseActivity implements AcceptPaymentDialog.ManualPaymentListener, View.OnClickListener {

    private Spinner apartmentSpinner;
    private TextView summaryText;
    private TextView duesCountView;
    private TextView duesTotalView;
    private TextView overdueCountView;
    private TextView overdueLabelView;
    private TextView overdueTotalView;
    private TextView totalPendingView;
    private ListView duesList;
    private ListView advancesList;
    private ListView historyList;
    private TextView advanceTotalView;
    private View noDuesView;
    private View noAdvancesView;
    private View noHistoryView;
    private View dueDiscountLabel;
    private View dueDiscountHint;
    /**
     * Wraps summaryText, and every API failure on this screen is shown through it.
     */
    private ErrorHandler errorHandler;
    /**
     * All three list adapters start empty and are filled by loadSummary; the history and advances
     * lists also grow through the load-more methods.
     */
    private BillListAdapter duesAdapter;
    private BillListAdapter advancesAdapter;
    private BillListAdapter historyAdapter;

    /**
     * Holds the flats in server order. Spinner positions and the indexes passed to selectApartment
     * refer to this list.
     */
    private List<Apartment> apartments;
    /**
     * Stays null until a flat is selected, and most actions return early while it is null.
     */
    private Apartment selectedApartment;
    /**
     * Totals for the selected flat, recomputed from scratch on each summary load.
     */
    private PaymentSummary paymentSummary;
    /**
     * Maps flat id to flat and is handed to every adapter fill. It is replaced with a new instance
     * whenever flats are loaded.
     */
    private volatile LongSparseArray<Apartment> apartmentMap;
    private SocietyPermissions permissions;

    /**
     * The three ids come from the intent, where 0 means the extra was absent. apartmentId is later
     * overwritten by selectApartment so that downloads and menu actions target the chosen flat.
     */
    private long societyId;
    private long apartmentId;
    private long userId;
    private long currentUserId;
    /**
     * True when the screen shows the signed-in user's own flats. It decides whether the spinner is
     * used, whether the "entry" mode extra is added to advance screens, and which no-flat message
     * appears.
     */
    private boolean isSelfMode;
    /**
     * Starts from the society permission and can later become true in selectApartment when the
     * user owns the selected flat. It drives the download menu item.
     */
    private boolean canManageBills;
    /**
     * Set when the storage permission request comes from the report action, so that a grant opens
     * the date picker rather than the statement range dialog.
     */
    private boolean awaitingDatePicker;
    /**
     * Null until onCreateOptionsMenu runs; updatePermissionMenu does nothing before then.
     */
    private Menu optionsMenu;

    /**
     * Each paging flag is tested and set inside its lock, so only one page request per list
     * starts. The flag is cleared again in that request's callback.
     */
    private transient boolean loadingAdvances;
    private final Object advancesLock = new Object();

    private transient boolean loadingHistory;
    private final Object historyLock = new Object();

    /**
     * pendingTotal is the sum of the due and overdue balances, reduced by the adjustable advances
     * when those are smaller. advanceTotal sums the remaining advance buckets together with their
     * discounts.
     */
    private static class PaymentSummary {
        int dueCount;
        BigDecimal dueTotal;
        int overdueCount;
        BigDecimal pendingTotal;
        BigDecimal overdueTotal;
        List<SocietyBill> pendingBills;
        BigDecimal advanceTotal;
        List<FlatDiscount> discounts;
        /**
         * The constructor leaves this null and reset does not touch it. It is only replaced once a
         * summary arrives, which is why the advance-tile click checks it for null.
         */
        ArrayList<AdvancePaymentBucket> remainingAdvances;

        private PaymentSummary() {
            advanceTotal = BigDecimal.ZERO;
            dueTotal = BigDecimal.ZERO;
            overdueTotal = BigDecimal.ZERO;
            pendingTotal = BigDecimal.ZERO;
            discounts = new ArrayList<>();
            dueCount = 0;
            overdueCount = 0;
            pendingBills = new ArrayList<>();
        }

        /**
         * Gives fresh lists and zero totals so that figures from a previous flat or an earlier
         * load do not add up across reloads. remainingAdvances is replaced separately in
         * loadSummary.
         */
        void reset() {
            advanceTotal = BigDecimal.ZERO;
            dueTotal = BigDecimal.ZERO;
            overdueTotal = BigDecimal.ZERO;
            pendingTotal = BigDecimal.ZERO;
            dueCount = 0;
            overdueCount = 0;
            pendingBills = new ArrayList<>();
            discounts = new ArrayList<>();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bills);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        apartmentSpinner = findViewById(R.id.apartmentList);
        summaryText = findViewById(R.id.summaryText);
        Button addAdvanceButton = findViewById(R.id.addAdvance);
        Button payTotalButton = findViewById(R.id.payTotal);
        // An apartmentId of 0 lets the first flat in the fetched list become the selection.
        societyId = intent.getLongExtra("societyId", 0);
        apartmentId = intent.getLongExtra("apartmentId", 0);
        userId = intent.getLongExtra("userId", 0);
        String customTitle = intent.getStringExtra("customTitle");
        if (customTitle != null) {
            setTitle(customTitle);
        }
        User user = SessionHelper.loadUser(this);
        currentUserId = user.id;
        // Without a userId extra the screen shows the signed-in user's own bills.
        if (userId == 0) {
            userId = currentUserId;
        }
        try {
            (new FeedbackDialog.Builder(this)).setThreshold(8)
                    .setMessage(getString(R.string.feedback_request, user.name)).setFeedbackUri(Uri.parse("mailto:support@company.example")).build().show();
        } catch (Exception e) {
            // the feedback prompt is optional
        }
        duesCountView = findViewById(R.id.duesCount);
        duesTotalView = findViewById(R.id.duesTotal);
        overdueCountView = findViewById(R.id.overdueCount);
        overdueLabelView = findViewById(R.id.overdueLabel);
        overdueTotalView = findViewById(R.id.overdueTotal);
        totalPendingView = findViewById(R.id.totalPending);
        duesList = findViewById(R.id.paymentDues);
        advancesList = findViewById(R.id.paymentAdvances);
        historyList = findViewById(R.id.paymentHistory);
        noDuesView = findViewById(R.id.noDues);
        noAdvancesView = findViewById(R.id.noAdvances);
        noHistoryView = findViewById(R.id.noHistory);
        advanceTotalView = findViewById(R.id.advance);
        dueDiscountLabel = findViewById(R.id.label2);
        dueDiscountHint = findViewById(R.id.label1);
        // The tiles are seeded with a formatted zero so they read sensibly before the summary
        // request returns.
        NumberFormat numberFormat = NumberFormat.getInstance();
        duesTotalView.setText(getString(R.string.total_with_arg, numberFormat.format(0)));
        overdueTotalView.setText(getString(R.string.total_with_arg, numberFormat.format(0)));
        totalPendingView.setText(getString(R.string.total_due_with_arg, numberFormat.format(0)));
        advanceTotalView.setText(numberFormat.format(0));
        duesCountView.setText(numberFormat.format(0));
        overdueCountView.setText(numberFormat.format(0));
        duesAdapter = new BillListAdapter(this, true, false, false, null);
        advancesAdapter = new BillListAdapter(this, false, false, false, null);
        historyAdapter = new BillListAdapter(this, false, false, false, null);
        duesList.setAdapter(duesAdapter);
        advancesList.setAdapter(advancesAdapter);
        historyList.setAdapter(historyAdapter);
        // Each list forwards taps to its own handler, which opens the tapped bill.
        duesList.setOnItemClickListener((AdapterView.OnItemClickListener) (view, view1, i, l) -> MyBillsActivity.this.onDueItemClick(view, view1, i, l));
        advancesList.setOnItemClickListener((AdapterView.OnItemClickListener) (view, view1, i, l) -> MyBillsActivity.this.onAdvanceItemClick(view, view1, i, l));
        historyList.setOnItemClickListener((AdapterView.OnItemClickListener) (view, view1, i, l) -> MyBillsActivity.this.onHistoryItemClick(view, view1, i, l));
        payTotalButton.setOnClickListener(this);
        errorHandler = new ErrorHandler(summaryText);
        // The spinner stays hidden unless loadApartments finds more than one own flat.
        apartmentSpinner.setVisibility(View.GONE);
        // Created before any network call so that onClick can read pendingBills and discounts
        // before a summary has loaded.
        paymentSummary = new PaymentSummary();
        addAdvanceButton.setOnClickListener(this);
        dueDiscountLabel.setOnClickListener(this);
        dueDiscountHint.setOnClickListener(this);
        TabHost tabHost = findViewById(R.id.tabHost);
        // setup() has to run before addTab when the TabHost is looked up from a layout instead of
        // being hosted by a TabActivity.
        tabHost.setup();
        TabHost.TabSpec dueTab = tabHost.newTabSpec("DUES");
        dueTab.setContent(R.id.dues);
        dueTab.setIndicator(createTabIndicator(getString(R.string.tab_dues), R.drawable.collect_payment));
        tabHost.addTab(dueTab);
        tabHost.addTab(tabHost.newTabSpec("ADVANCES").setContent(R.id.advances).setIndicator(createTabIndicator(getString(R.string.tab_advances), R.drawable.advance_payment_gray)));
        tabHost.addTab(tabHost.newTabSpec("HISTORY").setContent(R.id.history).setIndicator(createTabIndicator(getString(R.string.tab_bill_history), R.drawable.bills_gray)));
        // These framework-id views and the advance total all open the edit-advances dialog through
        // onClick.
        findViewById(android.R.id.icon).setOnClickListener(this);
        findViewById(android.R.id.text2).setOnClickListener(this);
        findViewById(android.R.id.text1).setOnClickListener(this);
        advanceTotalView.setOnClickListener(this);
        // Fetches the flats that userId holds in the society, and userId may belong to another
        // member. The result feeds loadApartments.
        retrofit2.Call<List<Apartment>> call = initState().retrofit.create(ApartmentService.class).getUserApartmentsInSociety(societyId, userId);
        new ApiCallback<List<Apartment>>(call, initState(), this) {
            @Override
            public void onError(int code, String body) {
                errorHandler.showError(body);
            }

            @Override
            public void onSuccess(List<Apartment> result) {
                apartments = result;
                apartmentMap = new LongSparseArray<>();
                for (Apartment apartment : result) {
                    // Only the first flat in the result can fill an empty apartmentId. For
                    // example, with result ids [12, 15] and no flat extra, apartmentId becomes 12.
                    if (apartmentId == 0) {
                        apartmentId = apartment.id;
                    }
                    apartmentMap.put(apartment.id, apartment);
                }
                // Example: the signed-in user opening their own flat 15, with 15 in the map, is in
                // self mode. Passing another member's userId never is. apartmentId can only still
                // be 0 here when the result was empty.
                isSelfMode = userId == currentUserId && (apartmentMap.containsKey(apartmentId) || apartmentId == 0);
                loadApartments();
            }
        };

        // Permissions are read synchronously from the session, usually before the flat list
        // arrives. If the menu does not exist yet, updatePermissionMenu returns and
        // onCreateOptionsMenu applies the permissions later.
        permissions = SessionHelper.getPermissions(this, societyId).permissions;
        canManageBills = permissions.canManageBills();
        if (canManageBills) {
            updatePermissionMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_bills, menu);
        // The menu is stored first because permissions may have been evaluated before it existed;
        // updatePermissionMenu then applies them.
        optionsMenu = menu;
        updatePermissionMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the manual payment dialog for the selected flat, and its result comes back through
        // onPaymentSubmitted.
        if (id == R.id.action_save) {
            if (selectedApartment == null) {
                return true;
            }
            AcceptPaymentDialog.newInstance(apartmentId, societyId, "accept", "Flat No: " + selectedApartment.shortName)
                    .show(getSupportFragmentManager(), "manualPayment");
            return true;
        }
        // Opens the bill screen in "entry" mode so that a new bill is created for the selected
        // flat.
        if (id == R.id.action_add) {
            if (selectedApartment == null) {
                return true;
            }
            Intent intent = new Intent(this, SocietyBillActivity.class);
            intent.putExtra("apartmentId", apartmentId);
            intent.putExtra("societyId", societyId);
            intent.putExtra("mode", "entry");
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_download) {
            checkDownloadPermission();
            return true;
        }
        if (id == R.id.action_report) {
            checkReportPermission();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both download actions use request code 8, and a first grant result of 0 is
        // PERMISSION_GRANTED. On a grant, awaitingDatePicker tells a report request apart from a
        // statement request.
        if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == 0) {
            if (awaitingDatePicker) {
                awaitingDatePicker = false;
                showDatePicker();
            } else {
                downloadFlatStatement();
            }
        }
    }

    @Override
    public void onPaymentSubmitted(String tag, ManualPaymentDialog.PaymentDetails2 form) {
        if (selectedApartment == null) {
            return;
        }
        PaymentDetails details = new PaymentDetails();
        details.paymentMode = form.paymentMode;
        details.amount = form.amount;
        details.societyBankId = form.societyBankId;
        details.referenceNo = form.referenceNo;
        details.accountNo = form.accountNo;
        details.paidOn = form.paidOn;
        details.bank = form.bankName;
        details.memberId = form.paidBy;
        details.memberName = form.paidByName;
        details.targetId = form.advanceTargetId;
        details.targetType = form.advanceTargetType;
        details.paidTill = form.paidTill;
        details.discount = form.discount;
        retrofit2.Call<SocietyBill> call = initState().retrofit.create(PaymentsApi.class).recordReceivedPayment(selectedApartment.id, societyId, details);
        new ApiCallback<SocietyBill>(call, initState(), this) {
            @Override
            public void onError(int code, String body) {
                errorHandler.showError(body);
            }

            @Override
            public void onSuccess(SocietyBill result) {
                Intent intent;
                // A positive paymentGroupId means the payment belongs to a group, so the group
                // screen opens; otherwise the single payment screen opens.
                if (result.paymentGroupId > 0) {
                    intent = new Intent(MyBillsActivity.this, GroupPaymentActivity.class);
                    intent.putExtra("groupId", result.paymentGroupId);
                } else {
                    intent = new Intent(MyBillsActivity.this, SocietyBillActivity.class);
                    intent.putExtra("paymentId", result.id);
                    intent.putExtra("apartmentId", result.apartmentId);
                }
                intent.putExtra("societyId", result.societyId);
                startActivity(intent);
                // Code 39 comes back to onBroadcastReceived, which reloads this summary so the
                // recorded payment shows when the user returns.
                Intent broadcastIntent = new Intent("action");
                broadcastIntent.putExtra("code", 39);
                LocalBroadcastManager.getInstance(MyBillsActivity.this).sendBroadcast(broadcastIntent);
            }
        };
    }

    @Override
    public boolean onNotification(Notification notification, Object data) {
        if (notification.notificationType == NotificationType.PaymentUpdated) {
            // The reload is posted to the UI thread whatever thread delivered the notification.
            // Both paths return false.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadSummary();
                }
            });
            return false;
        }
        return false;
    }

    private void showDatePicker() {
        // The picker starts at today, and the chosen date becomes the asOn value of the no-dues
        // certificate.
        DatePickerFragment dialog = DatePickerFragment.newInstanceWithMode(1);
        dialog.setDate(new Date());
        dialog.setDateListener(this::downloadNoDuesCertificate);
        dialog.show(getSupportFragmentManager(), "datePickerStart");
    }

    private void downloadFlatStatement() {
        // The range dialog defaults to the current calendar month. Both chosen dates go into the
        // URL as epoch milliseconds, and clearing the range does nothing.
        Date startDate = DateUtils2.startOfMonth(new Date());
        Date endDate = DateUtils2.endOfMonth(new Date());
        DialogUtils.showClearableDateRangeDialog(this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date start, Date end) {
                String fileName = "flat_statement_" + apartmentId + ".xlsx";
                String url = "/rest/societies/" + societyId + "/apartments/" + apartmentId + "/payments/report/history" + "?startDate=" + start.getTime() + "&endDate=" + end.getTime();
                DialogUtils.downloadFile(MyBillsActivity.this, initState(), errorHandler, url, fileName, "Flat Account Statement");
            }

            @Override
            public void onRangeCleared() {
            }
        });
    }

    private void checkReportPermission() {
        // An apartmentId of 0 or less means no flat has been resolved, so there is nothing to
        // report on.
        if (apartmentId <= 0) {
            return;
        }
        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
            // The flag is set here so that a later grant in onRequestPermissionsResult opens the
            // date picker.
            awaitingDatePicker = true;
        } else {
            showDatePicker();
        }
    }

    private void checkDownloadPermission() {
        // Shares request code 8 with the report action but leaves awaitingDatePicker alone, so a
        // grant leads to the statement download.
        if (apartmentId <= 0) {
            return;
        }
        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
        } else {
            downloadFlatStatement();
        }
    }

    private void loadMoreAdvances() {
        // The lock covers only the test-and-set of the flag, so two scroll callbacks cannot both
        // start a request.
        synchronized (advancesLock) {
            if (loadingAdvances) {
                return;
            }
            loadingAdvances = true;
        }
        // The last loaded bill's id is the paging cursor. The adapter cannot be empty here,
        // because the scroll listener is only attached after a full page of at least 10 bills.
        int idx = advancesAdapter.getCount() - 1;
        BillDraft item = (BillDraft) advancesAdapter.getItem(idx);
        SocietyBill last = item.bill;
        retrofit2.Call<List<SocietyBill>> call = initState().retrofit.create(PaymentsApi.class).fetchBills("rest/apartments/" + selectedApartment.id + "/payments/advance?idMarker=" + last.id + "&count=20&societyId=" + selectedApartment.societyId);
        new ApiCallback<List<SocietyBill>>(call, initState(), this) {
            @Override
            public void onError(int code, String error) {
                loadingAdvances = false;
                errorHandler.showError(error);
            }

            @Override
            public void onSuccess(List<SocietyBill> result) {
                // Paging continues only while pages come back full. A page of 20 keeps the
                // listener, while a page of 7 removes it and ends paging. The flag is cleared
                // after the bills are added.
                attachLoadMoreListener(advancesList, result, 20, new LoadMoreCallback() {
                    @Override
                    public boolean isLoading() {
                        return loadingAdvances;
                    }

                    @Override
                    public void loadMore() {
                        loadMoreAdvances();
                    }
                });
                advancesAdapter.addBills(result, apartmentMap);
                loadingAdvances = false;
            }
        };
    }

    private void loadMoreHistory() {
        synchronized (historyLock) {
            if (loadingHistory) {
                return;
            }
            loadingHistory = true;
        }
        // Same cursor paging as for advances, on the completed-payments endpoint.
        int idx = historyAdapter.getCount() - 1;
        BillDraft item = (BillDraft) historyAdapter.getItem(idx);
        SocietyBill last = item.bill;
        retrofit2.Call<List<SocietyBill>> call = initState().retrofit.create(PaymentsApi.class).fetchBills("rest/apartments/" + selectedApartment.id + "/payments/completed?idMarker=" + last.id + "&count=20&societyId=" + selectedApartment.societyId);
        new ApiCallback<List<SocietyBill>>(call, initState(), this) {
            @Override
            public void onError(int code, String error) {
                loadingHistory = false;
                errorHandler.showError(error);
            }

            @Override
            public void onSuccess(List<SocietyBill> result) {
                attachLoadMoreListener(historyList, result, 20, new LoadMoreCallback() {
                    @Override
                    public boolean isLoading() {
                        return loadingHistory;
                    }

                    @Override
                    public void loadMore() {
                        loadMoreHistory();
                    }
                });
                historyAdapter.addBills(result, apartmentMap);
                loadingHistory = false;
            }
        };
    }

    private void loadApartments() {
        // There are three cases: the user's own flats; another member's known flat, loaded by id;
        // and no flat at all, which only shows the empty views.
        if (isSelfMode) {
            if (apartments.size() > 1) {
                apartmentSpinner.setVisibility(View.VISIBLE);
                int selectedIndex = 0;
                List<String> aptNames = new ArrayList<>();
                for (Apartment apartment : apartments) {
                    aptNames.add(apartment.shortName);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.toolbar_spinner_item_1, aptNames);
                apartmentSpinner.setAdapter(adapter);
                // In self mode apartmentId is always one of the listed flats, so the loop stops on
                // it. For example, ids [12, 15, 20] with apartmentId 15 give index 1.
                for (Apartment apartment2 : apartments) {
                    if (apartment2.id == apartmentId) {
                        break;
                    }
                    selectedIndex++;
                }
                apartmentSpinner.setSelection(selectedIndex);
                selectApartment(selectedIndex);
                // The listener is attached after the explicit selection, so later spinner changes
                // reload for the newly chosen flat.
                apartmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectApartment(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                return;
            }
            // With no flats, the empty views are attached and the adapters are refreshed without
            // any summary request.
            if (apartments.size() == 0) {
                summaryText.setText(R.string.payment_summary);
                duesList.setEmptyView(noDuesView);
                advancesList.setEmptyView(noAdvancesView);
                historyList.setEmptyView(noHistoryView);
                duesAdapter.notifyDataSetChanged();
                advancesAdapter.notifyDataSetChanged();
                historyAdapter.notifyDataSetChanged();
                return;
            }
            selectApartment(0);
        } else if (apartmentId > 0) {
            showCurrentProgress();
            getSocietyDataLoader().getApartmentTable().getApartment(this, societyId, apartmentId, new TaskCallback<Apartment>() {
                @Override
                protected void onWarn(int code, String error) {
                    MyBillsActivity.this.dismiss();
                    errorHandler.showError(error);
                }

                @Override
                protected void onSuccess(Apartment result) {
                    apartments = new ArrayList<>();
                    apartmentMap = new LongSparseArray<>();
                    apartments.add(result);
                    apartmentMap.put(result.id, result);
                    selectApartment(0);
                    MyBillsActivity.this.dismiss();
                }
            });
        } else {
            summaryText.setText(R.string.payment_summary);
            duesList.setEmptyView(noDuesView);
            advancesList.setEmptyView(noAdvancesView);
            historyList.setEmptyView(noHistoryView);
            duesAdapter.notifyDataSetChanged();
            advancesAdapter.notifyDataSetChanged();
            historyAdapter.notifyDataSetChanged();
        }
    }

    private View createTabIndicator(String title, int icon) {
        // Inflated without a parent because the TabHost attaches the indicator itself.
        View tabView = getLayoutInflater().inflate(R.layout.my_payment_tab_indicator, null, false);
        ImageView iconView = tabView.findViewById(R.id.imageView);
        iconView.setImageResource(icon);
        TextView titleView = tabView.findViewById(R.id.textView);
        titleView.setText(title);
        return tabView;
    }

    private void attachLoadMoreListener(ListView listView, List<SocietyBill> items, int pageSize, LoadMoreCallback loadMoreCallback) {
        // A page shorter than pageSize is treated as the last one, so the listener is removed.
        if (items.size() < pageSize) {
            listView.setOnScrollListener(null);
        } else {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Scrolling during a running request is ignored, and a visibleItemCount of 0
                    // happens before the list has laid out rows.
                    if (loadMoreCallback.isLoading()) {
                        return;
                    }
                    if (visibleItemCount == 0) {
                        return;
                    }
                    // This fires once the last row is visible, for example with firstVisibleItem
                    // 12, 8 visible rows and 20 in total. The listener is removed before loading,
                    // so further scrolling cannot queue another request until the next page
                    // reattaches it.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        listView.setOnScrollListener(null);
                        loadMoreCallback.loadMore();
                    }
                }
            });
        }
    }

    private void downloadNoDuesCertificate(Date date) {
        String flat;
        String endpoint;
        String fileName;
        // The download title uses the flat's short name when a flat is selected and falls back to
        // "flat" otherwise.
        if (selectedApartment != null) {
            flat = selectedApartment.shortName;
        } else {
            flat = "flat";
        }
        fileName = "flat_no_dues_certificate_" + apartmentId + ".pdf";
        // The picked date is sent as epoch milliseconds in asOn.
        endpoint = "/rest/societies/" + societyId + "/apartments/" + apartmentId + "/payments/report/clearance?asOn=" + date.getTime();
        DialogUtils.downloadFile(this, initState(), errorHandler, endpoint, fileName, flat + " no dues certificate");
    }

    private void onDueItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The click position indexes the adapter directly, and the tapped bill opens in its
        // payment screen.
        BillDraft item = duesAdapter.getItem(position);
        SocietyBillActivity.startPaymentActivity(this, societyId, item.bill);
    }

    private void onAdvanceItemClick(AdapterView<?> adapter, View view, int position, long id) {
        BillDraft item = advancesAdapter.getItem(position);
        SocietyBillActivity.startPaymentActivity(this, societyId, item.bill);
    }

    private void onHistoryItemClick(AdapterView<?> adapter, View view, int position, long id) {
        BillDraft item = historyAdapter.getItem(position);
        SocietyBillActivity.startPaymentActivity(this, societyId, item.bill);
    }

    private void loadSummary() {
        // Nothing is requested until a flat is selected.
        if (selectedApartment == null) {
            return;
        }
        retrofit2.Call<SocietyMemberPaymentsSummary> call = initState().retrofit.create(PaymentsApi.class).getMemberPaymentsSummary(selectedApartment.id, selectedApartment.societyId);
        new ApiCallback<SocietyMemberPaymentsSummary>(call, initState(), this) {
            @Override
            public void onError(int code, String error) {
                errorHandler.showError(error);
            }

            @Override
            public void onSuccess(SocietyMemberPaymentsSummary summary) {
                // Each tab's rows are replaced with the lists the server sent, while the totals
                // below are rebuilt after reset.
                duesAdapter.setBills(summary.pending, apartmentMap);
                advancesAdapter.setBills(summary.advances, apartmentMap);
                historyAdapter.setBills(summary.history, apartmentMap);
                paymentSummary.reset();
                paymentSummary.discounts = summary.discounts;
                // The discount label and hint are shown only when the flat has discount packs to
                // pick from in the add-advance flow.
                if (!paymentSummary.discounts.isEmpty()) {
                    dueDiscountLabel.setVisibility(View.VISIBLE);
                    dueDiscountHint.setVisibility(View.VISIBLE);
                } else {
                    dueDiscountLabel.setVisibility(View.GONE);
                    dueDiscountHint.setVisibility(View.GONE);
                }
                Date now = new Date();
                long nowTime = now.getTime();
                // Bills with status 2 are skipped. Each other bill's balance counts as overdue
                // when its due date is strictly before now; otherwise, including a null due date,
                // it counts as due. Example: balances 500 due yesterday and 300 due next week give
                // overdue 500 (count 1), due 300 (count 1) and pending 800.
                for (SocietyBill bill : summary.pending) {
                    if (bill.status != 2) {
                        BigDecimal amountDue = BillCalculator.calculateBalanceDue(bill);
                        Date dueDate = bill.dueDate;
                        if (dueDate != null && dueDate.getTime() < nowTime) {
                            paymentSummary.overdueTotal = paymentSummary.overdueTotal.add(amountDue);
                            paymentSummary.overdueCount++;
                        } else {
                            paymentSummary.dueTotal = paymentSummary.dueTotal.add(amountDue);
                            paymentSummary.dueCount++;
                        }
                        paymentSummary.pendingTotal = paymentSummary.pendingTotal.add(amountDue);
                        paymentSummary.pendingBills.add(bill);
                    }
                }
                // Adjustable advances are subtracted only when pending is strictly larger. Pending
                // 800 with 200 adjustable becomes 600, while with 1000 adjustable it stays 800.
                if (summary.adjustableAdvances != null && paymentSummary.pendingTotal.compareTo(summary.adjustableAdvances) > 0) {
                    paymentSummary.pendingTotal = paymentSummary.pendingTotal.subtract(summary.adjustableAdvances);
                }
                // Each bucket adds its amount plus its discount when one is present. A bucket of
                // 1000 with a discount of 100 adds 1100.
                for (AdvancePaymentBucket bucket : summary.remainingAdvances) {
                    paymentSummary.advanceTotal = paymentSummary.advanceTotal.add(bucket.amount);
                    if (bucket.discount != null) {
                        paymentSummary.advanceTotal = paymentSummary.advanceTotal.add(bucket.discount);
                    }
                }
                // A copy is kept for the edit-advances dialog opened from the advance tile.
                paymentSummary.remainingAdvances = new ArrayList<>(summary.remainingAdvances);
                duesList.setEmptyView(noDuesView);
                advancesList.setEmptyView(noAdvancesView);
                historyList.setEmptyView(noHistoryView);
                duesAdapter.notifyDataSetChanged();
                advancesAdapter.notifyDataSetChanged();
                historyAdapter.notifyDataSetChanged();
                updateSummaryViews();
                // The first page of each list is judged against 10. With 10 or more entries,
                // scrolling to the end fetches 20 more after the last id; with fewer, paging stays
                // off.
                attachLoadMoreListener(advancesList, summary.advances, 10, new LoadMoreCallback() {
                    @Override
                    public boolean isLoading() {
                        return loadingAdvances;
                    }

                    @Override
                    public void loadMore() {
                        loadMoreAdvances();
                    }
                });
                attachLoadMoreListener(historyList, summary.history, 10, new LoadMoreCallback() {
                    @Override
                    public boolean isLoading() {
                        return loadingHistory;
                    }

                    @Override
                    public void loadMore() {
                        loadMoreHistory();
                    }
                });
            }
        };
    }

    private void updatePermissionMenu() {
        // Calls made before the menu exists or before permissions are read have nothing to update.
        if (optionsMenu == null || permissions == null) {
            return;
        }
        // Save, add and report follow only the society permission and are never hidden here.
        // Download follows canManageBills, which can also come from owning the selected flat.
        if (permissions.canManageBills()) {
            optionsMenu.findItem(R.id.action_save).setVisible(true);
            optionsMenu.findItem(R.id.action_add).setVisible(true);
            optionsMenu.findItem(R.id.action_report).setVisible(true);
        }
        optionsMenu.findItem(R.id.action_download).setVisible(canManageBills);
    }

    private void selectApartment(int position) {
        // apartmentId is kept in step so that downloads, menu actions and the ownership check all
        // use the chosen flat.
        selectedApartment = apartments.get(position);
        apartmentId = selectedApartment.id;
        // With several flats the spinner names the flat, so the heading stays generic; with one
        // flat the heading names it.
        if (apartments.size() > 1) {
            summaryText.setText(R.string.payment_summary_flat);
        } else {
            summaryText.setText(getString(R.string.payment_summary_flat_x, selectedApartment.shortName));
        }
        loadSummary();
        // Without society permission, the user's membership of this flat is checked. Being an
        // Owner turns on the download action, and a failed check still refreshes the menu.
        if (!canManageBills) {
            retrofit2.Call<ApartmentMemberDetail> call = initState().retrofit.create(ApartmentService.class).getApartmentMember(apartmentId, currentUserId);
            new ApiCallback<ApartmentMemberDetail>(call, initState(), this) {
                @Override
                public void onError(int code, String error) {
                    updatePermissionMenu();
                }

                @Override
                public void onSuccess(ApartmentMemberDetail member) {
                    canManageBills = (member.memberInfo.memberType == ApartmentMemberType.Owner);
                    updatePermissionMenu();
                }
            };
        }
    }

    private void updateSummaryViews() {
        // The BigDecimal totals are formatted through doubleValue with locale grouping.
        NumberFormat numberFormat = NumberFormat.getInstance();
        duesCountView.setText(numberFormat.format(paymentSummary.dueCount));
        duesTotalView.setText(getString(R.string.total_with_arg, numberFormat.format(paymentSummary.dueTotal.doubleValue())));
        overdueCountView.setText(numberFormat.format(paymentSummary.overdueCount));
        overdueTotalView.setText(getString(R.string.total_with_arg, numberFormat.format(paymentSummary.overdueTotal.doubleValue())));
        totalPendingView.setText(getString(R.string.total_due_with_arg, numberFormat.format(paymentSummary.pendingTotal.doubleValue())));
        // The overdue label and count turn red when at least one bill is overdue and return to the
        // tile color otherwise.
        if (paymentSummary.overdueCount > 0) {
            overdueLabelView.setTextColor(Color.RED);
            overdueCountView.setTextColor(Color.RED);
        } else {
            int textColor = ContextCompat.getColor(this, R.color.paymentSummeryTileText);
            overdueLabelView.setTextColor(textColor);
            overdueCountView.setTextColor(textColor);
        }
        advanceTotalView.setText(numberFormat.format(paymentSummary.advanceTotal.doubleValue()));
    }

    // code 39 is broadcast after a payment has been recorded
    @Override
    protected void onBroadcastReceived(Intent intent, int requestCode) {
        if (requestCode == 39) {
            // The reload is posted to the UI thread, as in onNotification.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadSummary();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A single pending bill opens its own payment screen, while two or more open group payment
        // for the whole flat.
        if (id == R.id.payTotal) {
            if (selectedApartment == null || paymentSummary.pendingBills.isEmpty()) {
                Toast.makeText(this, R.string.no_pending_bill, Toast.LENGTH_SHORT).show();
                return;
            }
            if (paymentSummary.pendingBills.size() == 1) {
                Intent paymentIntent = new Intent(this, SocietyBillActivity.class);
                paymentIntent.putExtra("paymentId", paymentSummary.pendingBills.get(0).id);
                paymentIntent.putExtra("societyId", societyId);
                startActivity(paymentIntent);
            } else {
                Intent groupIntent = new Intent(this, GroupPaymentActivity.class);
                groupIntent.putExtra("apartmentId", selectedApartment.id);
                groupIntent.putExtra("societyId", societyId);
                startActivity(groupIntent);
            }
        } else if (id != R.id.addAdvance && id != R.id.label2 && id != R.id.label1) {
            if (id == android.R.id.icon || id == android.R.id.text2 || id == android.R.id.text1 || id == R.id.advance) {
                boolean canManage = SessionHelper.getPermissions(this, societyId).permissions.canManageBills();
                if (selectedApartment != null && paymentSummary != null && paymentSummary.remainingAdvances != null) {
                    EditAdvancesDialog.newInstance(societyId, selectedApartment.id, canManage, paymentSummary.remainingAdvances)
                            .show(getSupportFragmentManager(), "editAdvances");
                }
            }
        } else {
            // Add-advance and both discount labels land here. No flat list yet means the flat
            // request has not returned.
            if (apartments == null) {
                return;
            }
            // The empty-flat message differs between the user's own view and a view of another
            // member.
            if (apartments.size() == 0) {
                if (isSelfMode) {
                    DialogUtils.showInfoDialog(this, getString(R.string.no_flat), getString(R.string.no_user_flat));
                } else {
                    DialogUtils.showInfoDialog(this, getString(R.string.no_flat), getString(R.string.no_member_flat_x));
                }
                return;
            }
            if (selectedApartment == null) {
                return;
            }
            // Without discount packs the advance screen opens directly. The "entry" mode extra is
            // added only when viewing another member's flat.
            if (paymentSummary.discounts.isEmpty()) {
                Intent intent = new Intent(this, SocietyBillActivity.class);
                intent.putExtra("apartmentId", selectedApartment.id);
                intent.putExtra("societyId", societyId);
                intent.putExtra("advance", true);
                if (!isSelfMode) {
                    intent.putExtra("mode", "entry");
                }
                startActivity(intent);
            } else {
                final List<Map<String, String>> discountItems = new ArrayList<>();
                for (FlatDiscount discount : paymentSummary.discounts) {
                    Map<String, String> discountItem = new HashMap<>(2);
                    // A pack with an empty name shows only its description; otherwise the row
                    // reads "name, description".
                    if (discount.name.isEmpty()) {
                        discountItem.put("name", discount.description);
                    } else {
                        discountItem.put("name", discount.name + ", " + discount.description);
                    }
                    discountItem.put("detail", "");
                    discountItems.add(discountItem);
                }
                Map<String, String> customItem = new HashMap<>(2);
                customItem.put("name", "Custom Amount");
                customItem.put("detail", "Pay custom amount without discount");
                discountItems.add(customItem);
                ListAdapter listAdapter = new SimpleAdapter(this, discountItems, R.layout.simple_list_item_black_2, new String[]{"name", "detail"}, new int[]{android.R.id.text1, android.R.id.text2});
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setTitle("Select Pack");
                builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row index matches the discount index. With packs [A, B], a tap on
                        // row 1 passes B, while row 2 is the custom row and passes no discount.
                        Map<String, String> item = discountItems.get(which);
                        dialog.dismiss();
                        Intent discountIntent = new Intent(MyBillsActivity.this, SocietyBillActivity.class);
                        discountIntent.putExtra("apartmentId", selectedApartment.id);
                        discountIntent.putExtra("societyId", societyId);
                        discountIntent.putExtra("advance", true);
                        if (!isSelfMode) {
                            discountIntent.putExtra("mode", "entry");
                        }
                        // the last entry is the custom amount without a discount
                        if (which < paymentSummary.discounts.size()) {
                            discountIntent.putExtra("discount", paymentSummary.discounts.get(which));
                        }
                        startActivity(discountIntent);
                    }
                }).show();
            }
        }
    }

    /**
     * Lets attachLoadMoreListener check and trigger paging for either list without knowing which
     * flag or load method belongs to it.
     */
    private interface LoadMoreCallback {
        boolean isLoading();

        void loadMore();
    }
}

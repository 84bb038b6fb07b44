/*
 * Runs a six-tab accounting screen for one society, identified by the societyId extra. From it the
 * user downloads reports, loads ledgers and opens or closes financial years. The tab fragments
 * call back into the activity through listener interfaces. Before showing its dialog, each report
 * entry point checks the storage write permission; if it is missing, the entry point sets a
 * pending flag and asks for it, and onRequestPermissionsResult replays whichever flags are set
 * once the permission is granted. Report dialogs collect a date range, a single date or a format,
 * build a server path with epoch-millisecond times and pass it to DialogUtils.downloadFile.
 * Ledgers are fetched into a cache keyed by ledger id, and year closing first reads the next
 * year's configuration to preset the picker's skip checkbox.
 */
package com.branenex.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.branenex.model.AccountsAction;
import com.branenex.model.AccountsActionType;
import com.branenex.model.FinancialYearConfig;
import com.branenex.model.Ledger;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietyPermissions;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.DateUtils2;
import app.api.BillDataProvider;
import app.callback.TaskCallback;

import retrofit2.Call;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the listener for all six tab fragments, so the fragments never talk to the server or to
 * each other directly; the reports fragment triggers downloads here and the actions fragment
 * triggers year open and close here.
 */
public class SocietyAccountsActivity extends BaseActivity implements SocietyBankAccountsFragment.BankAccountListener, AccountsReportsFragment.AccountsReportListener, LedgerListFragment.OnLedgerInteractionListener, JournalEntriesFragment.JournalListener, AccountsActionFragment.AccountsActionListener, AccountsSummaryFragment.Listener {
    /**
     * Taken from the intent in onCreate and put into every server path and child activity; it is 0
     * when the caller did not pass one.
     */
    private long societyId;
    private ViewPager viewPager;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateViewMenuVisibility checks for
     * null before touching menu items.
     */
    private Menu menu;
    /**
     * Ledgers keyed by their id, built by the last successful listLedgers call; null until the
     * first load completes.
     */
    private LongSparseArray<Ledger> ledgersCache;
    /**
     * Set by onBroadcastReceived for codes 10 and 13 and cleared after a successful reload. It
     * forces loadLedger to fetch again even when the caller does not ask for a refresh.
     */
    private boolean ledgersStale;
    /**
     * Each pending flag records a report that was asked for while the storage permission was
     * missing, so the permission result can resume it; a flag stays set if the user denies, and a
     * later grant will then reopen that report as well.
     */
    private boolean pendingLedgersReport;
    private SocietyPagerAdapter pagerAdapter;
    private ErrorHandler loadingHelper;
    /**
     * Holds the bank account for a bank statement that is waiting on the permission prompt; only a
     * later grant in onRequestPermissionsResult reads it.
     */
    private long pendingBankAccountId;
    private boolean pendingInputTaxReport;
    private boolean pendingBankStatementReport;
    private boolean pendingTrialBalanceReport;
    private boolean pendingPurchasesReport;
    private boolean pendingReceiptPaymentReport;
    private boolean pendingHeadWiseIncomeReport;
    private boolean pendingDefaultersReport;
    private boolean pendingCashBankReport;
    private boolean pendingOutputTaxReport;
    private boolean pendingPayoutReport;
    private boolean pendingIncomeExpenditureReport;
    private boolean pendingReceivableReport;
    private boolean pendingBalanceSheetReport;
    private boolean pendingHeadWiseExpenseReport;
    private boolean pendingPaidBillsReport;
    private boolean pendingInvoicesReport;
    private boolean pendingAdvancesReport;
    private boolean pendingApartmentPaymentsReport;

    /**
     * Starts as an empty instance and is replaced in onCreate with the permissions stored for this
     * society, so permission checks never see null.
     */
    private SocietyPermissions permissions = new SocietyPermissions();

    /**
     * Wires the pager and tabs, loads permissions, applies an optional starting tab, and can jump
     * straight into the close-year flow when the caller passes a closeYear greater than zero.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_accounts);
        Intent intent = getIntent();
        // Missing extras give defaults of 0 for societyId and closeYear and null for selectedTab,
        // so callers that pass neither land on the first tab without a year dialog.
        societyId = intent.getLongExtra("societyId", 0);
        String s = intent.getStringExtra("selectedTab");
        int year = intent.getIntExtra("closeYear", 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each tab.
        pagerAdapter = new SocietyPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);
        // The error helper must exist before onOpenPreviousFinancialYear can run at the end of
        // this method, because that path may show an error.
        loadingHelper = new ErrorHandler(this);

        // Read after the helper is built and before the close-year call below, which checks
        // canManageLedger on this object.
        permissions = SessionHelper.getPermissions(this, societyId).permissions;

        // Only the value "bankAccounts" is recognised; it selects index 5, the last tab in
        // SocietyPagerAdapter, and any other value keeps the first tab.
        if (s != null) {
            if (s.compareTo("bankAccounts") == 0) {
                viewPager.setCurrentItem(5);
            }
        }

        // Shows the day, month and year view menu items only while the day book tab at index 2 is
        // showing. onPageScrolled also fires during drags, so the items switch as soon as the
        // pager's leading page changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateViewMenuVisibility(position == 2);
            }

            @Override
            public void onPageSelected(int position) {
                updateViewMenuVisibility(position == 2);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A positive year skips the config lookup in onOpenPreviousFinancialYear and opens the
        // close picker at that year directly. A zero or missing value does nothing here.
        if (year > 0) {
            onOpenPreviousFinancialYear(year);
        }
    }

    /**
     * Keeps the menu so the page listener can toggle items later. It also syncs visibility now,
     * because the pager may already sit on the day book tab before any page event has fired.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_society_accounts, menu);
        this.menu = menu;
        updateViewMenuVisibility(viewPager.getCurrentItem() == 2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The day, month and year items pass mode values 1, 2 and 3 to the day book fragment held
        // by the adapter; the fragment decides what each mode shows.
        if (id == R.id.action_day_view) {
            pagerAdapter.getDayBookFragment().setMode(1);
            return true;
        }
        if (id == R.id.action_month_view) {
            pagerAdapter.getDayBookFragment().setMode(2);
            return true;
        }
        if (id == R.id.action_year_view) {
            pagerAdapter.getDayBookFragment().setMode(3);
            return true;
        }
        // Passing 0 makes onOpenPreviousFinancialYear ask the server which financial year to start
        // the close picker from.
        if (id == R.id.action_close_accounts) {
            onOpenPreviousFinancialYear(0);
            return true;
        }
        if (id == R.id.action_open_accounts) {
            onOpenCurrentFinancialYear();
            return true;
        }
        // The opening balance, accounts settings and bill settings items each start their own
        // activity with only societyId as input, and each returns true so the event is not passed
        // on.
        if (id == R.id.action_opening_balance) {
            Intent intent = new Intent(SocietyAccountsActivity.this, LedgerBalancesActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_accounts_settings) {
            Intent intent = new Intent(SocietyAccountsActivity.this, AccountsSettingsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_bill_settings) {
            Intent intent = new Intent(SocietyAccountsActivity.this, BillSettingsActivity.class);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resumes the reports that were put on hold by the storage permission prompt. Every permission
     * request in this activity uses request code 8, so one grant resumes all waiting reports at
     * once, in the fixed order written below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 8) {
            // Only the first result is checked, since every request here asks for the single
            // write-storage permission; on denial nothing is cleared or shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resume every report that was waiting for the storage permission.
                if (pendingApartmentPaymentsReport) {
                    pendingApartmentPaymentsReport = false;
                    showPendingPaymentsReportDialog();
                }
                if (pendingReceivableReport) {
                    pendingReceivableReport = false;
                    showReceivableDatePicker();
                }
                if (pendingDefaultersReport) {
                    pendingDefaultersReport = false;
                    showDefaultersReportDialog();
                }
                if (pendingInvoicesReport) {
                    pendingInvoicesReport = false;
                    showInvoicesReportDialog();
                }
                if (pendingPaidBillsReport) {
                    pendingPaidBillsReport = false;
                    showPaidBillsReportDialog();
                }
                if (pendingAdvancesReport) {
                    pendingAdvancesReport = false;
                    showAdvancesDatePicker();
                }
                if (pendingHeadWiseIncomeReport) {
                    pendingHeadWiseIncomeReport = false;
                    showHeadWiseIncomeReportDialog();
                }
                if (pendingPayoutReport) {
                    pendingPayoutReport = false;
                    showPayoutReportDialog();
                }
                if (pendingHeadWiseExpenseReport) {
                    pendingHeadWiseExpenseReport = false;
                    showHeadWiseExpenseReportDialog();
                }
                if (pendingReceiptPaymentReport) {
                    pendingReceiptPaymentReport = false;
                    showReceiptPaymentReportDialog();
                }
                if (pendingCashBankReport) {
                    pendingCashBankReport = false;
                    showCashBankReportDialog();
                }
                if (pendingIncomeExpenditureReport) {
                    pendingIncomeExpenditureReport = false;
                    showIncomeExpenditureReportDialog();
                }
                if (pendingBalanceSheetReport) {
                    pendingBalanceSheetReport = false;
                    showBalanceSheetDatePicker();
                }
                if (pendingLedgersReport) {
                    pendingLedgersReport = false;
                    showLedgersReportDialog();
                }
                if (pendingPurchasesReport) {
                    pendingPurchasesReport = false;
                    showPurchasesReportDialog();
                }
                if (pendingInputTaxReport) {
                    pendingInputTaxReport = false;
                    showInputTaxReportDialog();
                }
                if (pendingOutputTaxReport) {
                    pendingOutputTaxReport = false;
                    showOutputTaxReportDialog();
                }
                // The bank statement is the one pending report that needs extra input, so it reads
                // the account id saved when the request was made.
                if (pendingBankStatementReport) {
                    pendingBankStatementReport = false;
                    reportBankStatement(pendingBankAccountId);
                }
                if (pendingTrialBalanceReport) {
                    pendingTrialBalanceReport = false;
                    showTrialBalanceReportDialog();
                }
            }
        }
    }

    /**
     * Starts closing a financial year after checking canManageLedger. A positive initYear goes
     * straight to the picker; zero or less first fetches the year configuration and uses its
     * financialYear as the starting point.
     */
    @Override
    public void onOpenPreviousFinancialYear(int initYear) {
        if (!permissions.canManageLedger()) {
            loadingHelper.showError("You don't have permissions to close financial year");
            return;
        }
        // The non-positive initYear is sent as is to getFinancialYearConfig; the server's reply
        // supplies the year the picker is based on.
        if (initYear <= 0) {
            AccountingApi accountingService = initState().retrofit.create(AccountingApi.class);
            Call<FinancialYearConfig> call = accountingService.getFinancialYearConfig(societyId, initYear);
            new ApiCallback<FinancialYearConfig>(call, initState(), this) {
                @Override
                public void onError(int errorCode, String error) {
                    loadingHelper.showError(error);
                }

                @Override
                public void onSuccess(FinancialYearConfig result) {
                    showCloseYearPicker(result.financialYear);
                }
            };
        } else {
            showCloseYearPicker(initYear);
        }

    }

    /**
     * Although it is named after deletion, this callback downloads a bank statement for the given
     * account. Without the storage permission it saves the id and the pending flag, then prompts
     * with request code 8.
     */
    @Override
    public void onBankAccountDeleted(long id) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingBankStatementReport = true;
            pendingBankAccountId = id;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            reportBankStatement(id);
        }
    }

    /**
     * Opens a year after the same canManageLedger check. The picker has no skip checkbox and is
     * centred on the current year because minYear is 0; the confirmed choice goes to
     * openFinancialYear.
     */
    @Override
    public void onOpenCurrentFinancialYear() {
        if (!permissions.canManageLedger()) {
            loadingHelper.showError("You don't have permissions to re-open financial year");
            return;
        }
        showYearPicker("Open Financial Year", false, false, 0, this::openFinancialYear);
    }

    /**
     * Lets the fragments show errors through the activity's shared error helper rather than their
     * own.
     */
    @Override
    public void showError(String error) {
        loadingHelper.showError(error);
    }

    /**
     * Like the other report entry points, it shows the dialog at once when storage can be written.
     * Otherwise it sets its own pending flag and requests the permission, and
     * onRequestPermissionsResult shows the dialog after a grant.
     */
    @Override
    public void openReceiptPayment() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingReceiptPaymentReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showReceiptPaymentReportDialog();
        }
    }

    /**
     * Returns the activity itself as the BillDataProvider, so callers get the activity's own
     * implementation of that type.
     */
    @Override
    public BillDataProvider getProgressDialog() {
        return this;
    }

    /**
     * Holds the pending-payments report behind the storage permission; that report asks only for a
     * format, with no dates.
     */
    @Override
    public void openPendingBills() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingApartmentPaymentsReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showPendingPaymentsReportDialog();
        }
    }

    /**
     * Holds the defaulters report behind the storage permission; like pending payments, it asks
     * only for a format and whether to include names.
     */
    @Override
    public void openDefaulters() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingDefaultersReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showDefaultersReportDialog();
        }
    }

    /**
     * Holds the purchases report behind the storage permission; after a grant the dialog opens on
     * the current fiscal year.
     */
    @Override
    public void openPurchases() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPurchasesReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showPurchasesReportDialog();
        }
    }

    /**
     * Holds the input tax report, which downloads a fixed PDF with no format choice, behind the
     * storage permission.
     */
    @Override
    public void openGstInputCredit() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingInputTaxReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showInputTaxReportDialog();
        }
    }

    /**
     * Holds the receivables report behind the storage permission; a date picker, not a range
     * dialog, follows.
     */
    @Override
    public void openReceivables() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingReceivableReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showReceivableDatePicker();
        }
    }

    /**
     * Holds the payout report behind the storage permission; its range starts at the beginning of
     * the current month.
     */
    @Override
    public void openPayoutReport() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPayoutReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showPayoutReportDialog();
        }
    }

    /**
     * Holds the income and expenditure report behind the storage permission; parent societies get
     * an extra sub-society option later.
     */
    @Override
    public void openIncomeExpenditure() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingIncomeExpenditureReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showIncomeExpenditureReportDialog();
        }
    }

    /**
     * Holds the head-wise expense report behind the storage permission.
     */
    @Override
    public void openHeadwiseExpenses() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingHeadWiseExpenseReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showHeadWiseExpenseReportDialog();
        }
    }

    /**
     * Holds the head-wise income report behind the storage permission.
     */
    @Override
    public void openHeadwiseIncome() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingHeadWiseIncomeReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showHeadWiseIncomeReportDialog();
        }
    }

    /**
     * Holds the output tax report, a fixed PDF, behind the storage permission.
     */
    @Override
    public void openGstOutputCredit() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingOutputTaxReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showOutputTaxReportDialog();
        }
    }

    /**
     * Holds the balance sheet behind the storage permission; a single as-on date is chosen next.
     */
    @Override
    public void openBalanceSheet() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingBalanceSheetReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showBalanceSheetDatePicker();
        }
    }

    /**
     * Holds the trial balance behind the storage permission; its range dialog starts on today for
     * both ends.
     */
    @Override
    public void openTrialBalance() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingTrialBalanceReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showTrialBalanceReportDialog();
        }
    }

    /**
     * Holds the cash and bank transactions report behind the storage permission.
     */
    @Override
    public void openCashBankFlow() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingCashBankReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showCashBankReportDialog();
        }
    }

    /**
     * Holds the all-ledgers spreadsheet behind the storage permission.
     */
    @Override
    public void openAllLedgers() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingLedgersReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showLedgersReportDialog();
        }
    }

    /**
     * Holds the advances report behind the storage permission; a date picker comes first, then the
     * format.
     */
    @Override
    public void openAdvancesReport() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingAdvancesReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showAdvancesDatePicker();
        }
    }

    /**
     * Holds the invoices report behind the storage permission.
     */
    @Override
    public void openInvoicesRaised() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingInvoicesReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showInvoicesReportDialog();
        }
    }

    /**
     * Holds the paid-bills report behind the storage permission; its flag is
     * pendingPaidBillsReport.
     */
    @Override
    public void openFlatIncome() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPaidBillsReport = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            showPaidBillsReportDialog();
        }
    }

    /**
     * Gives ledgers to a fragment, either from the cache or from a fresh listLedgers call. On
     * success it calls update and then success with the same map. On a server error it shows the
     * message and calls neither, so the caller is not told of the failure.
     */
    @Override
    public void loadLedger(boolean refresh, TaskCallback<LongSparseArray<Ledger>> callback) {
        // The cache is used only when it exists, the caller did not ask to refresh, and no
        // broadcast has marked it stale. All three must hold, or a fresh fetch is made.
        if (ledgersCache != null && !refresh && !ledgersStale) {
            callback.update(ledgersCache);
            callback.success(ledgersCache);
        } else {
            AccountingApi accountingService = initState().retrofit.create(AccountingApi.class);
            Call<List<Ledger>> call = accountingService.listLedgers(societyId);
            new ApiCallback<List<Ledger>>(call, initState(), this) {
                @Override
                public void onError(int errorCode, String error) {
                    loadingHelper.showError(error);
                }

                @Override
                public void onSuccess(List<Ledger> result) {
                    // A new map replaces the old one instead of being merged into it, so ledgers
                    // removed on the server disappear. If two ledgers share an id, the later one
                    // in the list replaces the earlier.
                    ledgersCache = new LongSparseArray<>();
                    for (Ledger ledger : result) {
                        ledgersCache.put(ledger.id, ledger);
                    }
                    callback.update(ledgersCache);
                    callback.success(ledgersCache);
                    // The stale flag is cleared only after a successful load. A failed fetch
                    // leaves it set, so the next call tries the server again.
                    ledgersStale = false;
                }

            };
        }
    }

    /**
     * Starts the journal entry screen for this society; it passes nothing else, so the new screen
     * starts empty.
     */
    @Override
    public void onAddClicked() {
        Intent intent = new Intent(SocietyAccountsActivity.this, JournalEntryActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    /**
     * Trial balance: the range dialog opens with both ends on today, then a format dialog follows.
     * The chosen format sets the type parameter and the file suffix. Nothing happens when the
     * range is cleared.
     */
    private void showTrialBalanceReportDialog() {
        loadingHelper.dismissSnackbar();
        final Date now = new Date();
        DialogUtils.showDateRangeDialog(SocietyAccountsActivity.this, now, now, null, null, null, null, false, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", null, false, (reportType, fileSuffix, includeAll) -> {
                    String fileName = "TrialBalance_" + societyId + fileSuffix;
                    // Dates go to the server as epoch milliseconds from Date.getTime, so a start
                    // of 1 April 2024 00:00 UTC is sent as 1711929600000.
                    String url = "/rest/societies/" + societyId + "/accounts/trial-balance/report?startDate=" + startDate.getTime() + "&endDate=" + endDate.getTime() + "&type=" + reportType;
                    DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Trial Balance Report");
                });
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Input tax: the dialog starts on the current fiscal year from DateUtils2. There is no format
     * step, so the file is a fixed .pdf, and the range uses the startMonthTime and endMonthTime
     * parameter names.
     */
    private void showInputTaxReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                String fileName = "InputTax_" + societyId + ".pdf";
                String url = "/rest/societies/" + societyId + "/accounts/gst/input/report?startMonthTime=" + startDate.getTime() + "&endMonthTime=" + endDate.getTime();
                DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Input Tax Credit Report");
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Invoices raised: fiscal-year range, then a format choice whose suffix completes the file
     * name. The URL uses the day-time parameters and the chosen type.
     */
    private void showInvoicesReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Report Format", null, false, (reportType, fileSuffix, includeAll) -> {
                    String fileName = "invoices_" + societyId + fileSuffix;
                    String url = "/rest/societies/" + societyId + "/payments/invoice/report?startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                    DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "All Invoices Report");
                });
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Paid bills by members: the same range-then-format flow as invoices, aimed at the paid-bills
     * report path.
     */
    private void showPaidBillsReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", null, false, (reportType, fileSuffix, includeAll) -> {
                    String fileName = "paid_bills_" + societyId + fileSuffix;
                    String url = "/rest/societies/" + societyId + "/payments/paid-bills/report?startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                    DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Paid Bills By Members Report");
                });
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Pending payments: no date step. The format dialog's checkbox asks whether to include member
     * names, and its value is passed on as includeNames.
     */
    private void showPendingPaymentsReportDialog() {
        loadingHelper.dismissSnackbar();
        DialogUtils.showReportTypeDialog(this, "Report Format", "Include flat member name in the report", false, (reportType, fileSuffix, addChild) -> {
            reportPendingPayments(reportType, fileSuffix, addChild);
        });
    }

    /**
     * Head-wise expense: fiscal-year range, then format, giving a file named head_wise_expense_
     * plus society id plus the chosen suffix.
     */
    private void showHeadWiseExpenseReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", null, false, (reportType, fileSuffix, includeAll) -> {
                    String fileName = "head_wise_expense_" + societyId + fileSuffix;
                    String url = "/rest/societies/" + societyId + "/accounts/expense/head-wise/report?startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                    DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Head-wise Expense Report");
                });
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Head-wise income: the same flow as the expense report, on the income head-wise path.
     */
    private void showHeadWiseIncomeReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", null, false, (reportType, fileSuffix, includeAll) -> {
                    String fileName = "head_wise_income_" + societyId + fileSuffix;
                    String url = "/rest/societies/" + societyId + "/accounts/income/head-wise/report?startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                    DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Head-wise Income Report");
                });
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Output tax: like input tax, a fixed PDF with month-time parameters and no format step.
     */
    private void showOutputTaxReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                String fileName = "OutputTax_" + societyId + ".pdf";
                String url = "/rest/societies/" + societyId + "/accounts/gst/output/report?startMonthTime=" + startDate.getTime() + "&endMonthTime=" + endDate.getTime();
                DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Output Tax Report");
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Receivables: mode 1 is passed to DatePickerFragment, and the picked date goes straight to
     * reportReceivable as the as-on date, with no format step.
     */
    private void showReceivableDatePicker() {
        loadingHelper.dismissSnackbar();
        DatePickerFragment datePicker = DatePickerFragment.newInstanceWithMode(1);
        datePicker.setDateListener(this::reportReceivable);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Income and expenditure: after the range, parent societies see a checkbox for including
     * sub-societies, whose value is sent as addChild. Other societies get a plain format dialog
     * with no addChild parameter.
     */
    private void showIncomeExpenditureReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                if (permissions.isParent) {
                    DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", "Include sub-societies in the report", false, (reportType, fileSuffix, allChild) -> {
                        String fileName = "IncomeExpenditure_" + societyId + fileSuffix;
                        String url = "/rest/societies/" + societyId + "/accounts/ie/report?addChild=" + allChild
                                + "&startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Income and Expenditure Report");
                    });
                } else {
                    DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", null, false, (reportType, fileSuffix, allChild) -> {
                        String fileName = "IncomeExpenditure_" + societyId + fileSuffix;
                        String url = "/rest/societies/" + societyId + "/accounts/ie/report?startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Income and Expenditure Report");
                    });
                }
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Receipt and payment: parent societies get the sub-society checkbox, as in income and
     * expenditure. Other societies instead get a balances checkbox, ticked by default through the
     * true argument.
     */
    private void showReceiptPaymentReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                if (permissions.isParent) {
                    DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", "Include sub-societies in the report", false, (reportType, fileSuffix, allChild) -> {
                        String fileName = "ReceiptPayment_" + societyId + fileSuffix;
                        String url = "/rest/societies/" + societyId + "/accounts/receipt-payment/report?addChild=" + allChild
                                + "&startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Receipt and Payment Report");
                    });
                } else {
                    DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", "Include Cash and Bank balances in the report", true, (reportType, fileSuffix, excludeBalance) -> {
                        String fileName = "ReceiptPayment_" + societyId + fileSuffix;
                        // The checkbox asks whether to include balances, so its value is negated:
                        // ticked sends excludeBalance=false, unticked sends excludeBalance=true.
                        String url = "/rest/societies/" + societyId + "/accounts/receipt-payment/report?excludeBalance=" + !excludeBalance
                                + "&startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Receipt and Payment Report");
                    });
                }
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * All ledgers: fiscal-year range with no format step, so the file is always .xlsx.
     */
    private void showLedgersReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {

                String fileName = "All_Ledgers_" + societyId + ".xlsx";
                String url = "/rest/societies/" + societyId + "/accounts/ledgers/report?startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime();
                DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "All Ledgers Report");
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    private void showPurchasesReportDialog() {
        loadingHelper.dismissSnackbar();
        Date startDate = DateUtils2.fiscalYearStartOf(new Date());
        Date endDate = DateUtils2.endOfFiscalYear(new Date());
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", null, false, (reportType, fileSuffix, includeAll) -> {
                    String fileName = "Purchases_" + societyId + fileSuffix;
                    String url = "/rest/societies/" + societyId + "/purchase/orders/report?startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime() + "&type=" + reportType;
                    DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Purchases Report");
                });
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Cash and bank transactions: the range runs from the start of the current month up to now
     * rather than over the fiscal year, and the file is always .xlsx.
     */
    private void showCashBankReportDialog() {
        loadingHelper.dismissSnackbar();
        final Date now = new Date();
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, DateUtils2.startOfMonth(now), now, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {

                String fileName = "CashBank_" + societyId + ".xlsx";
                String url = "/rest/societies/" + societyId + "/accounts/receipt-payment/detail/report?startDayTime=" + startDate.getTime() + "&endDayTime=" + endDate.getTime();
                DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Cash and Bank Transactions Report");
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Payout: month-to-date range like cash and bank, but the parameters are named startTime and
     * endTime.
     */
    private void showPayoutReportDialog() {
        loadingHelper.dismissSnackbar();
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, DateUtils2.startOfMonth(new Date()), new Date(), false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {

                String fileName = "payout_" + societyId + ".xlsx";
                String url = "/rest/societies/" + societyId + "/accounts/payout/report?startTime=" + startDate.getTime() + "&endTime=" + endDate.getTime();
                DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Payout Report");
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Bank statement for one account, covering the whole current month by default. endDate is
     * taken from the computed startDate, so both ends fall in the same month. The file name uses
     * the account id rather than the society id.
     */
    private void reportBankStatement(long bankAccountId) {
        loadingHelper.dismissSnackbar();
        final Date startDate = DateUtils2.startOfMonth(new Date());
        Date endDate = DateUtils2.endOfMonth(startDate);
        DialogUtils.showClearableDateRangeDialog(SocietyAccountsActivity.this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                String fileName = "BankStatement_" + bankAccountId + ".xlsx";
                // This path nests the bank account under the society and names its range
                // parameters startDay and endDay.
                String url = "/rest/societies/" + societyId + "/accounts/bank/" + bankAccountId + "/statement?startDay=" + startDate.getTime() + "&endDay=" + endDate.getTime();
                DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Bank Statement");
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Defaulters: like pending payments, a format dialog whose checkbox value becomes
     * includeNames.
     */
    private void showDefaultersReportDialog() {
        loadingHelper.dismissSnackbar();
        DialogUtils.showReportTypeDialog(this, "Report Format", "Include flat member name in the report", false, (reportType, fileSuffix, addChild) -> {
            reportDefaulters(reportType, fileSuffix, addChild);
        });
    }

    /**
     * Advances: a mode 1 date picker first. The picked date becomes the as-on date for the format
     * dialog in showAdvancesReportFormat.
     */
    private void showAdvancesDatePicker() {
        loadingHelper.dismissSnackbar();
        DatePickerFragment datePicker = DatePickerFragment.newInstanceWithMode(1);
        datePicker.setDateListener(this::showAdvancesReportFormat);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Balance sheet: a mode 1 date picker whose date goes to showBalanceSheetOptions, which then
     * branches on whether the society is a parent.
     */
    private void showBalanceSheetDatePicker() {
        loadingHelper.dismissSnackbar();
        DatePickerFragment datePicker = DatePickerFragment.newInstanceWithMode(1);
        datePicker.setDateListener(this::showBalanceSheetOptions);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Fetches the configuration of the year after initYear to preset the skip checkbox, then shows
     * the close picker with initYear as its centre. Both paths confirm through closeFinancialYear
     * with the user's final checkbox and year.
     */
    private void showCloseYearPicker(int initYear) {
        AccountingApi accountingService = initState().retrofit.create(AccountingApi.class);
        Call<FinancialYearConfig> call = accountingService.getFinancialYearConfig(societyId, initYear + 1);
        new ApiCallback<FinancialYearConfig>(call, initState(), this) {

            @Override
            public void onError(int errorCode, String error) {
                // 10003: the next year has no opening configuration yet.
                if (errorCode == 10003) {
                    showYearPicker("Close Financial Year", true, true, initYear, new YearPickerCallback() {
                        @Override
                        public void onYearConfirmed(boolean skipOpening, int selectedYear) {
                            // The label is built from the year actually picked, not from initYear;
                            // picking 2023 gives "2023 - 2024" in the success toast.
                            String yearLabel = selectedYear + " - " + (selectedYear + 1);
                            closeFinancialYear(selectedYear, yearLabel, skipOpening);
                        }
                    });
                } else {
                    // Any other error stops the flow with a message, and no picker is shown.
                    loadingHelper.showError(error);
                }
            }

            @Override
            public void onSuccess(FinancialYearConfig result) {
                // When the next year exists, the checkbox starts ticked only if that year is not
                // set for manual opening, so manualOpening true starts it unticked.
                showYearPicker("Close Financial Year", true, !result.manualOpening, initYear, new YearPickerCallback() {
                    @Override
                    public void onYearConfirmed(boolean skipOpening, int selectedYear) {
                        String yearLabel = selectedYear + " - " + (selectedYear + 1);
                        closeFinancialYear(selectedYear, yearLabel, skipOpening);
                    }
                });
            }
        };
    }

    /**
     * Sends an Open accounts action for the given year, with skipOpen passed to runAccountsAction
     * next to the action body. On success it broadcasts codes 11 and 47 and shows a toast; on
     * failure it shows the server's message.
     */
    private void openFinancialYear(boolean skipOpen, int year) {
        String yearLabel = year + " - " + (year + 1);
        AccountsAction action = new AccountsAction();
        action.type = AccountsActionType.Open;
        action.year = year;
        AccountingApi accountingService = initState().retrofit.create(AccountingApi.class);
        Call<ResourceState> openingCall = accountingService.runAccountsAction(societyId, skipOpen, action);

        new ApiCallback<ResourceState>(openingCall, initState(), this) {
            @Override
            public void onError(int errorCode, String error) {
                loadingHelper.showError(error);
            }

            @Override
            public void onSuccess(ResourceState result) {
                // The two local broadcasts reach receivers registered in this app for the "action"
                // intent, so other screens can react to the year change without a server round
                // trip.
                Intent broadcast = new Intent("action");
                broadcast.putExtra("code", 11);
                LocalBroadcastManager.getInstance(SocietyAccountsActivity.this.getActivity()).sendBroadcast(broadcast);
                Intent broadcast2 = new Intent("action");
                broadcast2.putExtra("code", 47);
                LocalBroadcastManager.getInstance(SocietyAccountsActivity.this.getActivity()).sendBroadcast(broadcast2);
                Toast.makeText(SocietyAccountsActivity.this, "Successfully opened " + yearLabel, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Mirrors openFinancialYear with the Close action type: same call, same two broadcasts, and a
     * closed-year toast using the label the caller built.
     */
    private void closeFinancialYear(int year, String yearLabel, boolean skipOpen) {
        AccountsAction action = new AccountsAction();
        action.type = AccountsActionType.Close;
        action.year = year;
        AccountingApi accountingService = initState().retrofit.create(AccountingApi.class);
        Call<ResourceState> openingCall = accountingService.runAccountsAction(societyId, skipOpen, action);

        new ApiCallback<ResourceState>(openingCall, initState(), this) {
            @Override
            public void onError(int errorCode, String error) {
                loadingHelper.showError(error);
            }

            @Override
            public void onSuccess(ResourceState result) {
                Intent broadcast = new Intent("action");
                broadcast.putExtra("code", 11);
                LocalBroadcastManager.getInstance(SocietyAccountsActivity.this.getActivity()).sendBroadcast(broadcast);
                Intent broadcast2 = new Intent("action");
                broadcast2.putExtra("code", 47);
                LocalBroadcastManager.getInstance(SocietyAccountsActivity.this.getActivity()).sendBroadcast(broadcast2);
                Toast.makeText(SocietyAccountsActivity.this, "Successfully closed " + yearLabel, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Reports the checkbox state and the picked start year when the user presses OK in
     * showYearPicker.
     */
    interface YearPickerCallback {
        void onYearConfirmed(boolean skipOpen, int year);
    }

    /**
     * Builds a year dialog whose entries show "Y - Y+1" and whose stored values are plain start
     * years. With enableSkip false the checkbox is hidden and no change listener is added, so the
     * checkbox does not update while the user scrolls.
     */
    private void showYearPicker(String title, boolean enableSkip, boolean skipInitialValue, int minYear, YearPickerCallback callback) {
        View dialogView = View.inflate(SocietyAccountsActivity.this, R.layout.fin_year_open_close_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SocietyAccountsActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(title);
        final NumberPicker picker = dialogView.findViewById(R.id.yearPicker);
        final CheckBox skipOpenCheck = dialogView.findViewById(R.id.skipCheck);

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // A non-positive minYear falls back to the current year from DateUtils2, so the picker is
        // centred on the present year.
        int minD = minYear;
        if (minD <= 0) {
            minD = DateUtils2.yearOf(now.getTime());
        }
        // Despite the names, minD is the centre value: the range spans 20 years either side, so
        // minD 2023 gives 2003 to 2043 with 2023 selected.
        int maxD = minD;
        int minY = minD - 20;
        int maxY = maxD + 20;
        picker.setMinValue(minY);
        picker.setMaxValue(maxY);
        picker.setValue(minD);
        // One label per year in the range, 41 in the usual case, as setDisplayedValues needs an
        // entry for every value from min to max.
        String[] values = new String[maxY - minY + 1];
        // The loop stops on minY, not i. The post-increment means minY 2003 writes "2003 - 2004"
        // and leaves minY at 2004, so after the last label minY is past maxY. The picker's limits
        // were set before this, so changing minY does not affect them.
        for (int i = 0; minY <= maxY; i++) {
            values[i] = minY++ + " - " + minY;
        }
        picker.setDisplayedValues(values);
        if (enableSkip) {
            skipOpenCheck.setChecked(skipInitialValue);
            picker.setOnValueChangedListener((picker1, oldVal, newVal) -> onYearPickerChanged(skipOpenCheck, picker1, oldVal, newVal));
            // The checkbox text describes opening the year after minD; for minD 2023 the format
            // arguments are 2024, 2025, 2023 and 2024.
            int openYear = minD + 1;
            skipOpenCheck.setText(getString(R.string.initNextYear, openYear, openYear + 1, minD, openYear));
        } else {
            skipOpenCheck.setVisibility(View.GONE);
        }
        // Only an OK button is set. Dismissing the dialog any other way never calls the callback,
        // so no year action is sent.
        builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> notifyYearPickerConfirmed(callback, skipOpenCheck, picker, dialog, which));
        builder.setView(dialogView).show();
    }

    /**
     * Runs on each scroll of the picker. It rewrites the checkbox text for the new year and asks
     * the server about the following year, so the checkbox default follows that year's
     * configuration.
     */
    private void onYearPickerChanged(CheckBox skipOpenCheck, NumberPicker picker1, int oldVal, int newVal) {
        int currentYear = newVal + 1;
        skipOpenCheck.setText(getString(R.string.initNextYear, currentYear, currentYear + 1, newVal, currentYear));
        AccountingApi accountingService = initState().retrofit.create(AccountingApi.class);
        Call<FinancialYearConfig> call = accountingService.getFinancialYearConfig(societyId, currentYear);
        // null goes where other calls pass the activity as the third ApiCallback argument; this
        // lookup only sets the checkbox.
        new ApiCallback<FinancialYearConfig>(call, initState(), null) {

            @Override
            public void onError(int errorCode, String error) {
                // A 10003 error ticks the checkbox, matching the default in showCloseYearPicker.
                // Other errors leave the checkbox as it was and show nothing.
                if (errorCode == 10003) {
                    skipOpenCheck.setChecked(true);
                }
            }

            @Override
            public void onSuccess(FinancialYearConfig result) {
                skipOpenCheck.setChecked(!result.manualOpening);
            }
        };
    }

    /**
     * Static because it reads only the widgets and callback passed to it; the dialog and button
     * arguments are there to match the click listener's parameters.
     */
    private static void notifyYearPickerConfirmed(YearPickerCallback callback, CheckBox skipOpenCheck, NumberPicker picker, DialogInterface dialog, int which) {
        callback.onYearConfirmed(skipOpenCheck.isChecked(), picker.getValue());
    }

    /**
     * Shows or hides the three day book view items together. It returns early before the menu
     * exists, and onCreateOptionsMenu then applies the current tab itself.
     */
    private void updateViewMenuVisibility(boolean visible) {
        if (menu == null) {
            return;
        }
        MenuItem dayViewItem = menu.findItem(R.id.action_day_view);
        dayViewItem.setVisible(visible);
        MenuItem monthViewItem = menu.findItem(R.id.action_month_view);
        monthViewItem.setVisible(visible);
        MenuItem yearViewItem = menu.findItem(R.id.action_year_view);
        yearViewItem.setVisible(visible);
    }

    /**
     * Codes other than 10 and 13 are ignored here. The flag makes the next loadLedger call go to
     * the server, but nothing is reloaded until some fragment asks.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int broadcastCode) {
        // Mark the cached ledgers stale so the next fetch reloads them.
        if (broadcastCode == 10 || broadcastCode == 13) {
            ledgersStale = true;
        }
    }

    /**
     * Supplies the six tabs in a fixed order that onCreate, the page listener and the menu depend
     * on: summary, action, day book, reports, ledgers and bank accounts at indexes 0 to 5.
     */
    private class SocietyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Keeps the day book fragment so menu items can change its mode; instantiateItem and
         * getDayBookFragment set it.
         */
        private JournalEntriesFragment dayBookFragment;

        SocietyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position not listed, which in practice is 5, falls through to the bank accounts
            // fragment.
            switch (position) {
                case 0:
                    return AccountsSummaryFragment.newInstance(societyId);
                case 1:
                    return AccountsActionFragment.newInstance(societyId);
                case 2:
                    // Uses the shared getter rather than a new instance, so the fragment that is
                    // shown is the one the view menu items will later change.
                    return getDayBookFragment();
                case 3:
                    return AccountsReportsFragment.newInstance(societyId);
                case 4:
                    return LedgerListFragment.newInstance(societyId);
            }
            return SocietyBankAccountsFragment.newInstance(societyId);
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem and getPageTitle; onCreate's jump to index
            // 5 also assumes six pages.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.summary);
                case 1:
                    return getString(R.string.action);
                case 2:
                    return getString(R.string.day_book);
                case 3:
                    return getString(R.string.reports);
                case 4:
                    return getString(R.string.ledgers);
                case 5:
                    return getString(R.string.bank_accounts);
            }
            return null;
        }

        /**
         * FragmentPagerAdapter may reuse an existing fragment from the FragmentManager instead of
         * calling getItem, as after a restore. Recording the object returned here keeps
         * dayBookFragment pointing at the attached instance.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == 2) {
                dayBookFragment = ((JournalEntriesFragment) fragment);
            }
            return fragment;
        }

        /**
         * Creates the fragment on first use when neither getItem nor instantiateItem has set the
         * field yet.
         */
        JournalEntriesFragment getDayBookFragment() {
            if (dayBookFragment == null) {
                dayBookFragment = JournalEntriesFragment.newInstance(societyId);
            }
            return dayBookFragment;
        }
    }

    /**
     * Downloads defaulters in the chosen format; includeNames comes from the format dialog's
     * checkbox.
     */
    private void reportDefaulters(String reportType, String fileSuffix, boolean includeNames) {
        String fileName = "payment_defaulters_" + societyId + fileSuffix;
        String url = "/rest/societies/" + societyId + "/apartments/payments/report/defaulters?includeNames=" + includeNames + "&type=" + reportType;
        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Payment Defaulters");
    }

    /**
     * Same shape as the defaulters download, on the pending-payments path with its own file prefix
     * and title.
     */
    private void reportPendingPayments(String reportType, String fileSuffix, boolean includeNames) {
        String fileName = "pending_apartment_payments_" + societyId + fileSuffix;
        String url = "/rest/societies/" + societyId + "/apartments/payments/report/pending?includeNames=" + includeNames + "&type=" + reportType;
        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Pending Payments From All Apartments");
    }

    /**
     * Covers all flats through the fixed allFlats=true parameter. It has no format step, so the
     * file is .xlsx, and asOn is sent in epoch milliseconds.
     */
    private void reportReceivable(Date asOn) {
        String fileName = "flat_receivable_" + societyId + ".xlsx";
        String url = "/rest/societies/" + societyId + "/apartments/receivable/report?allFlats=true&asOn=" + asOn.getTime();
        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Receivable From All Flats");
    }

    /**
     * Parent societies answer a yes/no question about sub-societies and always get a PDF, with or
     * without addChild=true. Others choose a format, and reportBalanceSheet gets the suffix from
     * that dialog.
     */
    private void showBalanceSheetOptions(Date asOn) {
        if (permissions.isParent) {
            DialogUtils.showYesNoDialog(SocietyAccountsActivity.this, "Type", "Include sub-societies in the report", true, new DialogUtils.YesNoListener() {
                @Override
                public void onYes() {
                    String fileName = "BalanceSheet_" + societyId + ".pdf";
                    String url = "/rest/societies/" + societyId + "/accounts/balance-sheet/report?addChild=true&asOn=" + asOn.getTime();
                    DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Balance Sheet");
                }

                @Override
                public void onNo() {
                    String fileName = "BalanceSheet_" + societyId + ".pdf";
                    String url = "/rest/societies/" + societyId + "/accounts/balance-sheet/report?asOn=" + asOn.getTime();
                    DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Balance Sheet");
                }
            });
        } else {
            DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", null, false, (reportType, fileSuffix, allChild) -> {
                reportBalanceSheet(asOn, reportType, fileSuffix, allChild);
            });
        }
    }

    /**
     * Builds the balance sheet path with only asOn and the chosen type; the file name takes the
     * suffix from the format dialog.
     */
    private void reportBalanceSheet(Date asOn, String reportType, String fileSuffix, boolean includeAll) {
        String fileName = "BalanceSheet_" + societyId + fileSuffix;
        String url = "/rest/societies/" + societyId + "/accounts/balance-sheet/report?asOn=" + asOn.getTime() + "&type=" + reportType;
        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Society Balance Sheet");
    }

    /**
     * Carries the date picked in showAdvancesDatePicker into the format dialog's callback.
     */
    private void showAdvancesReportFormat(Date asOn) {
        DialogUtils.showReportTypeDialog(SocietyAccountsActivity.this, "Select Report Format", null, false, (reportType, fileSuffix, allChild) -> {
            reportAdvances(asOn, reportType, fileSuffix, allChild);
        });
    }

    /**
     * Puts type before asOn in the query, the reverse of most other reports here; the server
     * matches parameters by name.
     */
    private void reportAdvances(Date asOn, String reportType, String fileSuffix, boolean includeAll) {
        String fileName = "Advances_" + societyId + fileSuffix;
        String url = "/rest/societies/" + societyId + "/payments/advances/report?type=" + reportType + "&asOn=" + asOn.getTime();
        DialogUtils.downloadFile(SocietyAccountsActivity.this, initState(), loadingHelper, url, fileName, "Advances Report");
    }

}

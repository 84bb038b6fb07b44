/*
 * Shows the journal entries of one ledger for a chosen day, month or financial year, with an
 * opening balance row first and a closing balance row after the last page. onCreate reads the
 * ledger and calls loadLedgers, which builds an id-to-ledger map and then runs loadEntriesForDate.
 * That method chains three requests (a balance check, the period balances and the first page of 50
 * entries) before showEntries fills the adapter. When the page is full, a scroll listener calls
 * loadNextEntries, which fetches later pages keyed by the last row until a short page arrives and
 * the closing row is appended. The menu switches viewMode, opens related screens, or exports a
 * report after a storage permission check.
 */
package com.branenex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.FilePicker;
import app.api.Callback;
import app.api.DateUtils2;

import com.branenex.model.JournalEntry;
import com.branenex.model.Ledger;
import com.branenex.model.LedgerBalance;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class ViewLedgerEntriesActivity extends BaseActivity {

    /**
     * Replaced on every view mode change so that it matches viewMode; it formats the period shown
     * in financialYear.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.US);
    private Ledger ledger;
    private LedgerEntryAdapter entryAdapter;
    /**
     * The society's ledgers keyed by id. loadLedgers builds it and it is passed to the adapter
     * with every data set.
     */
    private LongSparseArray<Ledger> ledgersById;
    private Date selectedDate;
    /**
     * Filled from the computeLedgerBalances response. Used for the synthetic balance rows and the
     * summary dialog.
     */
    private BigDecimal openingBalance = BigDecimal.ZERO, closingBalance = BigDecimal.ZERO;
    private BigDecimal debitTotal = BigDecimal.ZERO, creditTotal = BigDecimal.ZERO;
    private EditText financialYear;
    private ErrorHandler errorHandler;
    /**
     * 1 is day, 2 is month and 3 is financial year, as the menu sets them. It starts in month mode
     * to match the initial dateFormat.
     */
    private int viewMode = 2;
    private ListView listView;
    private TextView label;
    /**
     * Set from getLedgerBalance. A null response stops the load chain.
     */
    private LedgerBalance ledgerBalance;

    /**
     * Guards the check-and-set of loadingMore so that only one next-page request is started at a
     * time.
     */
    private final Object loadLock = new Object();
    private transient boolean loadingMore;

    /**
     * A negative opening balance goes on the credit side with its sign dropped, so -250 becomes a
     * credit row of 250. Zero or a positive balance goes on the debit side.
     */
    private void showEntries(List<JournalEntry> journalEntries) {
        // opening balance is shown as a dummy journal entry at the top
        int openingSign = openingBalance.compareTo(BigDecimal.ZERO);

        JournalEntry ob = new JournalEntry();
        if (openingSign < 0) {
            ob.ledgerCredit = ledger.id;
            ob.amount = openingBalance.negate();
        } else {
            ob.ledgerDebit = ledger.id;
            ob.amount = openingBalance;
        }

        ob.narration = "By Balance b/d";
        journalEntries.add(0, ob);

        // The size includes the opening row, so 49 entries from the server already count as a full
        // page. Paging is then enabled and the closing row waits for the last page.
        if (journalEntries.size() >= 50) {
            //we do not have closing balance but we have a next page. items need to be loaded incrementally once we hit bottom
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Ignores calls made before any row is laid out.
                    if (visibleItemCount == 0) return;
                    // Uses >=, so loading triggers once four or fewer rows remain below the
                    // visible window, even when a scroll skips past that exact value.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
                        loadNextEntries();
                    }

                }
            });
        } else {
            //add closing balance
            int closingSign = closingBalance.compareTo(BigDecimal.ZERO);

            // The closing row takes the side opposite to the opening rule: a negative closing
            // balance becomes a debit row, and zero or a positive one becomes a credit row.
            JournalEntry cb = new JournalEntry();
            if (closingSign < 0) {
                cb.ledgerDebit = ledger.id;
                cb.amount = closingBalance.negate();
            } else {
                cb.ledgerCredit = ledger.id;
                cb.amount = closingBalance;
            }

            cb.narration = "To Balance c/d";
            journalEntries.add(cb);
        }


        entryAdapter.setData(journalEntries, ledgersById);
        entryAdapter.notifyDataSetChanged();
        listView.setEmptyView(findViewById(android.R.id.empty));
    }

    /**
     * Resets the list for a new date and chains three requests. getLedgerBalance only gates the
     * rest (a null result stops it), computeLedgerBalances supplies the figures, and
     * listLedgerEntries fetches the first 50 entries for showEntries. Status 10003 stays silent in
     * the first two steps but is shown in the last.
     */
    private void loadEntriesForDate(final Date date) {
        // Removed first so that scrolling the old list cannot request pages for the previous date.
        listView.setOnScrollListener(null);
        this.selectedDate = date;
        if (!entryAdapter.isEmpty()) {
            entryAdapter.setData(new ArrayList<JournalEntry>(), ledgersById);
            entryAdapter.notifyDataSetChanged();
        }
        // Year mode shows a range, e.g. "2024 - 2025" when the date formats as 2024 and yearOf
        // returns 2024.
        if (viewMode == 3) {
            financialYear.setText(dateFormat.format(selectedDate) + " - " + (DateUtils2.yearOf(selectedDate) + 1));
        } else {
            financialYear.setText(dateFormat.format(selectedDate));
        }
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        Call<LedgerBalance> call = api.getLedgerBalance(ledger.id, 0, selectedDate.getTime());
        new ApiCallback<LedgerBalance>(call, initState(), this) {
            @Override
            public void onError(int statusCode, String error) {
                if (statusCode != 10003) {
                    errorHandler.showError(error);
                }
            }

            @Override
            public void onSuccess(LedgerBalance response) {
                ledgerBalance = response;
                if (ledgerBalance == null) return;
                AccountingApi api = initState().retrofit.create(AccountingApi.class);

                Call<List<LedgerBalance>> call = api.computeLedgerBalances(ledger.id, 0, 0, periodParam(viewMode), selectedDate.getTime());
                // Needs ViewLedgerEntriesActivity.this because a plain this would refer to the
                // enclosing callback.
                new ApiCallback<List<LedgerBalance>>(call, initState(), ViewLedgerEntriesActivity.this) {
                    @Override
                    public void onError(int statusCode, String error) {
                        if (statusCode != 10003) {
                            errorHandler.showError(error);
                        }
                    }

                    @Override
                    public void onSuccess(List<LedgerBalance> response) {
                        // Expects at least two elements, index 0 for the period start and index 1
                        // for its end. Totals are differences of cumulative figures: debits of
                        // 1000 then 1500 give a debitTotal of 500. The closing balance is the end
                        // debit minus the end credit, e.g. 1500 - 700 = 800.
                        openingBalance = response.get(0).openingBalance;
                        debitTotal = response.get(1).debit.subtract(response.get(0).debit);
                        creditTotal = response.get(1).credit.subtract(response.get(0).credit);
                        closingBalance = response.get(1).debit.subtract(response.get(1).credit);

                        AccountingApi api = initState().retrofit.create(AccountingApi.class);
                        Call<List<JournalEntry>> call = api.listLedgerEntries(ledger.id, 0, 0, 50, periodParam(viewMode), selectedDate.getTime());
                        new ApiCallback<List<JournalEntry>>(call, initState(), ViewLedgerEntriesActivity.this) {
                            @Override
                            public void onError(int statusCode, String error) {
                                errorHandler.showError(error);
                            }

                            @Override
                            public void onSuccess(List<JournalEntry> entries) {
                                showEntries(entries);
                            }


                        };
                    }
                };
            }
        };

    }

    private void openOpeningBalance() {
        Intent intent = new Intent(this, LedgerBalancesActivity.class);
        intent.putExtra("societyId", ledger.societyId);
        intent.putExtra("preFocus", ledger.id);
        startActivity(intent);
    }

    /**
     * Picks a default range from the view mode: the month in mode 2, the fiscal year in mode 3,
     * otherwise a range that starts and ends at selectedDate. The user can change the range and
     * then picks a format before exportReport runs.
     */
    private void exportLedgerReport() {
        Date startDate = selectedDate;
        Date endDate;
        switch (viewMode) {
            case 2:
                startDate = DateUtils2.startOfMonth(selectedDate);
                endDate = DateUtils2.adjustEnd(DateUtils2.endOfMonth(selectedDate), 8);
                break;
            case 3:
                // startDate still equals selectedDate at this point.
                startDate = DateUtils2.adjustStart(DateUtils2.fiscalYearStartOf(startDate), 8);
                endDate = DateUtils2.adjustEnd(DateUtils2.endOfFiscalYear(selectedDate), 8);
                break;
            default:
                endDate = selectedDate;
                break;
        }

        DialogUtils.showClearableDateRangeDialog(this, startDate, endDate, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                DialogUtils.showReportTypeDialog(ViewLedgerEntriesActivity.this, "Select Report Format", null, false, (type, extension, isXlsx) -> {
                    exportReport(startDate, endDate, type, extension, isXlsx);
                });
            }

            @Override
            public void onRangeCleared() {
            }
        });
    }

    /**
     * The file name is the ledger name with spaces turned into underscores and ':', '/' and '\'
     * removed, so "Cash A/C: Main" becomes "Cash_AC_Main_Report" plus the extension. The URL
     * passes the range as epoch milliseconds.
     */
    private void exportReport(Date startDate, Date endDate, String type, String extension, boolean isXlsx) {
        String fileName = ledger.name.replace(' ', '_').replace(":", "").replace("/", "").replace("\\", "") + "_Report" + extension;
        String apiUrl = "/rest/accounting/ledgers/" + ledger.id + "/report?type=" + type +
                "&startTime=" + startDate.getTime() + "&endTime=" + endDate.getTime();
        DialogUtils.downloadFile(this, initState(), errorHandler, apiUrl, fileName, "Ledger Report: " + ledger.name);
    }

    private void checkStoragePermissionAndExport() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 8 is matched in onRequestPermissionsResult, which starts the export
            // once permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
        } else {
            exportLedgerReport();
        }
    }

    /**
     * The ledger map must exist before any entries are shown. So the first entry load and the date
     * field's click listener are set up only after the list arrives.
     */
    private void loadLedgers() {
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        Call<List<Ledger>> call = api.listLedgers(ledger.societyId);
        new ApiCallback<List<Ledger>>(call, initState(), this) {
            @Override
            public void onError(int statusCode, String error) {
                errorHandler.showError(error);
            }

            @Override
            public void onSuccess(List<Ledger> response) {

                ledgersById = new LongSparseArray<>();
                for (Ledger item : response) {
                    ledgersById.put(item.id, item);
                }
                loadEntriesForDate(selectedDate);
                financialYear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Maps the view mode to the picker mode: year mode uses 5, day mode uses
                        // 1, and anything else uses 2.
                        int mode = viewMode == 3 ? 5 : (viewMode == 1) ? 1 : 2;
                        DatePickerFragment newFragment = DatePickerFragment.newInstanceWithMode(mode);
                        newFragment.setDate(selectedDate);
                        newFragment.setDateListener(new Callback<java.util.Date>() {
                            @Override
                            public void onResult(Date date) {
                                loadEntriesForDate(date);
                            }
                        });
                        newFragment.show(getSupportFragmentManager(), "datePicker");
                    }
                });
            }
        };
    }

    /**
     * A row with a positive id opens its journal entry. The balance rows built in this class never
     * set an id. Other rows open a summary of the balances and totals from the last
     * computeLedgerBalances response.
     */
    private void onEntryClick(AdapterView adapterView, View view, int i, long l) {
        JournalEntry entry = entryAdapter.getItem(i);
        if (entry.id > 0) {
            SocietyBillActivity.openJournalEntry(this, entry);
            return;
        }

        String summary = "Opening Balance: " + FilePicker.formatBalance(this.openingBalance) + "\n" +
                "Closing Balance: " + FilePicker.formatBalance(this.closingBalance) + "\n\n" +
                "Debit: " + NumberFormat.getInstance().format(debitTotal.doubleValue()) + "\n" +
                "Credit: " + NumberFormat.getInstance().format(creditTotal.doubleValue());

        DialogUtils.showInfoDialog(this, "Ledger Summary", summary);
    }

    /**
     * Fetches the page after the last row, using that row's id and transaction date as the cursor.
     * Paging is active only while the list holds a full page without a closing row, so the last
     * row is a server entry and not a synthetic one.
     */
    private void loadNextEntries() {
        // Only the check-and-set is locked. The callbacks clear loadingMore afterwards so that a
        // later scroll can load again.
        synchronized (loadLock) {
            if (loadingMore) return;
            loadingMore = true;
        }
        JournalEntry lastItem = (JournalEntry) entryAdapter.getItem(entryAdapter.getCount() - 1);
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        Call<List<JournalEntry>> call = api.listLedgerEntries(ledger.id, lastItem.id, lastItem.transactionDate.getTime(), 50,
                periodParam(viewMode), selectedDate.getTime());
        new ApiCallback<List<JournalEntry>>(call, initState(), null) {
            @Override
            public void onError(int statusCode, String error) {
                // On failure paging stops for this list until loadEntriesForDate runs again and
                // showEntries installs a new listener.
                listView.setOnScrollListener(null);
                errorHandler.showError(error);
                loadingMore = false;

            }

            @Override
            public void onSuccess(List<JournalEntry> entries) {
                // A page shorter than 50 is the last one. Scrolling stops triggering loads, and
                // the closing row is added using the same side rule as in showEntries.
                if (entries.size() < 50) {
                    listView.setOnScrollListener(null);
                    //last page reached, append closing balance

                    if (closingBalance.compareTo(BigDecimal.ZERO) < 0) {
                        JournalEntry cb = new JournalEntry();
                        cb.ledgerDebit = ledger.id;
                        cb.amount = closingBalance.negate();
                        cb.narration = "To Balance c/d";
                        entries.add(cb);
                    } else {
                        JournalEntry cb = new JournalEntry();
                        cb.ledgerCredit = ledger.id;
                        cb.amount = closingBalance;
                        cb.narration = "To Balance c/d";
                        entries.add(cb);
                    }
                }
                // Appended rather than replaced, so earlier pages and the opening row stay in
                // place.
                entryAdapter.addEntries(entries);
                loadingMore = false;
            }
        };
    }

    private void openEditLedger() {
        Intent intent = new Intent(this, SocietyLedgerActivity.class);
        intent.putExtra("societyId", ledger.societyId);
        intent.putExtra("ledger", ledger);
        intent.putExtra("ledgerId", ledger.id);
        startActivity(intent);
    }

    /**
     * Code 13 affects this screen only when its ledgerId extra matches. A null ledger extra closes
     * the screen; otherwise the title is updated and the period reloaded. Codes 11 and 12 only
     * reload the current period.
     */
    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        if (code == 13) {
            long ledgerId = intent.getLongExtra("ledgerId", 0);
            if (ledgerId == ledger.id) {
                final Ledger updated = (Ledger) intent.getSerializableExtra("ledger");
                // The view updates are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (updated == null) {
                            finish();
                        } else {
                            ledger = updated;
                            setTitle(ledger.name);
                            loadEntriesForDate(selectedDate);

                        }
                    }
                });

            }
        } else if (code == 11 || code == 12) {
            loadEntriesForDate(selectedDate);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ledger_entries);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.ledger = (Ledger) getIntent().getSerializableExtra("ledger");
        // Without a ledger extra the screen finishes and returns before setting up views or
        // loading data.
        if (ledger == null) {
            finish();
            return;
        }
        setTitle(ledger.name);
        entryAdapter = new LedgerEntryAdapter(ledger.id, this);
        this.financialYear = (EditText) findViewById(R.id.financialYear);
        listView = (ListView) findViewById(R.id.ledgerEntries);
        // The footer is added before setAdapter and is not selectable.
        View footer = getLayoutInflater().inflate(R.layout.empty_footer, listView, false);
        listView.addFooterView(footer, null, false);
        label = (TextView) findViewById(R.id.instanceLabel);
        listView.setAdapter(entryAdapter);
        this.errorHandler = new ErrorHandler(financialYear);
        // Starts at the current date; loadLedgers loads it once the ledger map is ready.
        selectedDate = new Date();
        listView.setOnItemClickListener((adapterView, view, i, l) -> ViewLedgerEntriesActivity.this.onEntryClick(adapterView, view, i, l));
        loadLedgers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_ledger_entries, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_day_view) {
            // Each view mode change swaps the label and date format before reloading, so the
            // period field and the request period stay consistent.
            label.setText("Day:");
            viewMode = 1;
            dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            loadEntriesForDate(new Date());
            return true;
        }
        if (id == R.id.action_month_view) {
            label.setText("Month:");
            viewMode = 2;
            dateFormat = new SimpleDateFormat("MMM yyyy", Locale.US);
            loadEntriesForDate(new Date());
            return true;
        } else if (id == R.id.action_year_view) {
            label.setText("Financial Year:");
            viewMode = 3;
            dateFormat = new SimpleDateFormat("yyyy", Locale.US);
            // Year mode loads from one day after the current fiscal year start; day and month
            // modes load from today.
            loadEntriesForDate(DateUtils2.addDays(DateUtils2.fiscalYearStartOf(new Date()), 1));
            return true;
        } else if (id == R.id.action_opening_balance) {
            openOpeningBalance();
            return true;
        } else if (id == R.id.action_edit_ledger) {
            openEditLedger();
            return true;
        } else if (id == R.id.action_download) {
            checkStoragePermissionAndExport();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Export runs only if the first requested permission was granted. A denial or an empty
        // result does nothing.
        if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportLedgerReport();
            }
        }
    }

    /**
     * Maps viewMode to the API period: 2 gives month, 3 gives year, and anything else, including
     * 1, gives day.
     */
    private String periodParam(int viewMode) {
        switch (viewMode) {
            case 2:
                return "month";
            case 3:
                return "year";
            default:
                return "day";
        }
    }
}

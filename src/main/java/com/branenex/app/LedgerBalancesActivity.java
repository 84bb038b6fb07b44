/*
 * Lets a user enter opening debit and credit balances for every ledger of a society for one
 * financial year, then save them. Loading runs as a chain of callbacks. onCreate fetches the year,
 * loadLedgers builds one entry per ledger plus a pseudo entry on top, and loadOpeningBalances
 * fills in the amounts. fetchCurrentBalances then stores the previous year's closing balances, and
 * renderEntries builds the editable rows. The running totals are shared by a focus listener and
 * two text watchers, which keep them current without re-summing every row. Saving sends debit
 * minus credit per ledger and is refused while the totals differ.
 */
package com.branenex.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.branenex.model.FinancialYearConfig;
import com.branenex.model.Ledger;
import com.branenex.model.LedgerBalance;
import com.branenex.model.LedgerType;
import com.branenex.model.ResourceState;
import com.branenex.model.SocietySettings;

import app.api.AccountingApi;
import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.DateUtils2;
import app.api.SocietyApi;
import app.api.UrlService;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LedgerBalancesActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Per-row state linking a ledger to its two input fields. debitAmount and creditAmount hold
     * what is shown and edited. savedDebit and savedCredit hold the previous year's closing
     * balances that the fill menu actions copy in. The field references stay null until
     * renderEntries inflates the row.
     */
    private static class LedgerBalanceEntry{
        EditText debitField;
        EditText creditField;
        Ledger ledger;
        BigDecimal debitAmount;
        BigDecimal creditAmount;
        BigDecimal savedDebit, savedCredit;
    }

    /**
     * Rows in display order: the pseudo income/expenditure entry at index 0, then the ledgers
     * sorted by name. Each field's tag stores its row's index into this list.
     */
    private List<LedgerBalanceEntry> entries;
    /**
     * The same entries keyed by ledger id, so balances from the server can be matched to rows; the
     * pseudo entry sits under id -1.
     */
    private LongSparseArray<LedgerBalanceEntry> entriesById;
    private TextView financialYearView, totalDebitView, totalCreditView;
    private TextView incomeExpenseLabel;
    private LinearLayout entriesContainer;
    /**
     * Sums over all rows; null until the opening balances first arrive, which the save action
     * checks before comparing them.
     */
    private BigDecimal totalDebit, totalCredit;
    /**
     * Totals minus the focused row's own amounts, so an edit yields the new total with one
     * addition. With totalDebit 1000 and a focused debit of 200, debitOthers is 800; typing 350
     * then makes totalDebit 1150.
     */
    private BigDecimal debitOthers, creditOthers;
    /**
     * Row whose field last gained focus; both text watchers write into it. It is null until the
     * first render, which the fill menu actions check.
     */
    private LedgerBalanceEntry focusedEntry;
    private final NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * preFocusLedgerId comes from the "preFocus" extra and names the ledger whose debit field gets
     * focus after rendering; it is 0 when the extra is absent.
     */
    private long societyId, preFocusLedgerId;
    /**
     * Start year of the shown financial year; the header displays it as that year to the next.
     */
    private int financialYear;
    private ErrorHandler errorDisplayer;
    /**
     * Config of the shown year, holding its start and end dates. It stays null until the request
     * in loadOpeningBalances returns, so the year and recompute menu actions wait for it.
     */
    private FinancialYearConfig financialYearConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ledger_balances);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        financialYearView = (TextView)findViewById(android.R.id.text2);
        totalDebitView = (TextView)findViewById(R.id.totalDebit);
        totalCreditView = (TextView)findViewById(R.id.totalCredit);
        entriesContainer = (LinearLayout) findViewById(android.R.id.list);
        errorDisplayer = new ErrorHandler(this);
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        preFocusLedgerId = intent.getLongExtra("preFocus", 0);
        // Asks for the financial year config with a year argument of 0 and takes its financialYear
        // as the year to show. Ledgers load only after this reply, because the later balance
        // requests need the year.
        AccountingApi api = initState().retrofit.create(AccountingApi.class);
        retrofit2.Call<FinancialYearConfig> call = api.getFinancialYearConfig(societyId, 0);
        new ApiCallback<FinancialYearConfig>(call, initState(), this) {
            @Override
            public void onSuccess(FinancialYearConfig t) {
                financialYear = t.financialYear;
                loadLedgers();
            }
        };
        // Tapping the year header opens the date picker handled in onClick.
        financialYearView.setOnClickListener(this);
    }

    /**
     * Asks the server to rebuild every ledger's balances for the year in financialYearConfig,
     * using a URL built from the session's base URL. The config must already be loaded, which the
     * recompute menu item checks before calling this.
     */
    private void recomputeBalances(){
        String computeLedgerUrl = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl()).getBaseUrl() + "/rest/societies/" + societyId + "/accounts/fix-balance?year=" +
                financialYearConfig.financialYear;
        UrlService apiService = initState().retrofit.create(UrlService.class);
        retrofit2.Call<ResourceState> call = apiService.fetchResourceState(computeLedgerUrl);
        new ApiCallback<ResourceState>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String error) {
                errorDisplayer.showError(error);
            }

            @Override
            public void onSuccess(ResourceState t) {
                Toast.makeText(LedgerBalancesActivity.this, "Done computing ledger balances.", Toast.LENGTH_SHORT).show();
            }
        };
    }



    /**
     * Builds a new row view for every entry and wires all fields to one shared focus listener and
     * two shared watchers. Amounts are set with setText before the watchers are attached, so
     * filling the rows neither runs the watchers nor touches the totals. Each call inflates fresh
     * views, so listeners on earlier views go with them.
     */
    private void renderEntries(){
        LayoutInflater inflater = getLayoutInflater();
        int colors[] = new int[]{Color.parseColor("#cccccc"), Color.parseColor("#dddddd")};
        // On focus, the view's tag gives the row index. That row becomes focusedEntry, and the
        // others totals are recomputed from the current totals, which the watchers below rely on.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    int index = (int)v.getTag();
                    focusedEntry = entries.get(index);
                    creditOthers = totalCredit.subtract(focusedEntry.creditAmount);
                    debitOthers = totalDebit.subtract(focusedEntry.debitAmount);
                }
            }
        };
        TextWatcher debitWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or blank text counts as zero; any other text goes through
                // DialogUtils.parseAmount.
                String value = s.toString().trim();
                BigDecimal debitAmount = BigDecimal.ZERO;
                if(!value.isEmpty()){
                    debitAmount = DialogUtils.parseAmount(value);
                }
                focusedEntry.debitAmount = debitAmount;
                // The new total is the other rows' sum plus this field's value, so editing one
                // field again and again never counts it twice.
                totalDebit = debitOthers.add(debitAmount);
                updateTotals();
            }
        };

        TextWatcher creditWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString().trim();
                BigDecimal creditAmount = BigDecimal.ZERO;
                if(!value.isEmpty()){
                    creditAmount = DialogUtils.parseAmount(value);
                }
                focusedEntry.creditAmount = creditAmount;
                // Same rule as the debit watcher, applied to the credit column and creditOthers.
                totalCredit = creditOthers.add(creditAmount);
                updateTotals();
            }
        };
        entriesContainer.removeAllViews();
        EditText preFocusField = null;
        int index = 0;
        for(LedgerBalanceEntry entry: entries){
            View entryView = inflater.inflate(R.layout.ledger_balance_entry_list_item, entriesContainer, false);
            entry.debitField = (EditText)entryView.findViewById(R.id.debit);
            entry.debitField.setTag(index);
            entry.debitField.setText(numberFormat.format(entry.debitAmount.doubleValue()));
            entry.creditField = (EditText) entryView.findViewById(R.id.credit);
            entry.creditField.setTag(index);
            entry.creditField.setText(numberFormat.format(entry.creditAmount.doubleValue()));
            // Only the debit field of the requested ledger is remembered for focus.
            if(entry.ledger.id == preFocusLedgerId){
                preFocusField = entry.debitField;
            }

            entry.debitField.setOnFocusChangeListener(focusChangeListener);
            entry.creditField.setOnFocusChangeListener(focusChangeListener);

            entry.debitField.addTextChangedListener(debitWatcher);
            entry.creditField.addTextChangedListener(creditWatcher);

            TextView ledgerView = (TextView)entryView.findViewById(R.id.ledger);
            // Real ledgers have positive ids and alternate between two greys by row index. The
            // pseudo row (id -1) gets its own colour, and its label view is kept so updateTotals
            // can rename it.
            if(entry.ledger.id > 0){
                entryView.setBackgroundColor(colors[index%2]);
            }else{
                // Highlight this row
                entryView.setBackgroundColor(Color.parseColor("#f0d08e"));
                incomeExpenseLabel = ledgerView;
                // This is income over expenditure
                if(entry.debitAmount.compareTo(entry.creditAmount) < 0) {
                    entry.ledger.name = "Income over Expenditure";
                } else{
                    entry.ledger.name = "Expenditure over Income";
                }
            }
            ledgerView.setText(entry.ledger.name);
            entriesContainer.addView(entryView);
            ++index;
        }
        // Requesting focus runs the focus listener, which sets focusedEntry and the others totals.
        // Without a pre-focus row, the same is done by hand for the first entry, so the watchers
        // always have a row to write into.
        if(preFocusField != null) {
            preFocusField.requestFocus();
        } else{
            focusedEntry = entries.get(0);
            creditOthers = totalCredit.subtract(focusedEntry.creditAmount);
            debitOthers = totalDebit.subtract(focusedEntry.debitAmount);
        }
        updateTotals();
    }

    /**
     * Shows both totals in red while they differ and in black when equal. When the focused row is
     * the pseudo row, it is relabelled, since its wording depends on which side is larger.
     */
    private void updateTotals(){
        totalDebitView.setText(numberFormat.format(totalDebit.doubleValue()));
        totalCreditView.setText(numberFormat.format(totalCredit.doubleValue()));
        if(totalCredit.compareTo(totalDebit) != 0){
            totalDebitView.setTextColor(0xFFFF0000);
            totalCreditView.setTextColor(0xFFFF0000);
        }else{
            totalDebitView.setTextColor(0xFF000000);
            totalCreditView.setTextColor(0xFF000000);
        }

        if(focusedEntry.ledger.id == -1) {
            // This is income over expenditure
            if (focusedEntry.debitAmount.compareTo(focusedEntry.creditAmount) < 0) {
                incomeExpenseLabel.setText("Income over Expenditure");
            } else {
                incomeExpenseLabel.setText("Expenditure over Income");
            }
        }
    }

    /**
     * Lets the user pick new start and end dates for the loaded financial year, then sends the
     * whole config to the server. The chosen dates are written into financialYearConfig before the
     * request is made. On success, the server's copy replaces it and a toast shows the new range;
     * clearing the range does nothing.
     */
    private void changeFinancialYearRange(){
        DialogUtils.showDateRangeDialog(this, financialYearConfig.startDate, financialYearConfig.endDate, null, "This will change Start and End date of FY " +
                financialYearConfig.financialYear + ".\nDo not make any changes if you are not sure.", null, null, false, false, new DialogUtils.DateRangeListener() {
            @Override
            public void onRangeChosen(Date startDate, Date endDate) {
                AccountingApi apiService = initState().retrofit.create(AccountingApi.class);
                financialYearConfig.startDate = startDate;
                financialYearConfig.endDate = endDate;
                retrofit2.Call<FinancialYearConfig> call = apiService.updateFinancialYearConfig(societyId, financialYearConfig.financialYear, financialYearConfig);
                new ApiCallback<FinancialYearConfig>(call, initState(), LedgerBalancesActivity.this) {

                    @Override
                    public void onError(int errorCode, String error) {
                        errorDisplayer.showError(error);
                    }

                    @Override
                    public void onSuccess(FinancialYearConfig t) {
                        financialYearConfig = t;
                        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
                        Toast.makeText(LedgerBalancesActivity.this, "Change to " + dateFormat.format(financialYearConfig.startDate) + " to " +
                                dateFormat.format(financialYearConfig.endDate), Toast.LENGTH_SHORT).show();
                    }
                };
            }

            @Override
            public void onRangeCleared() {

            }
        });
    }

    /**
     * Fetches the society's ledgers and builds a fresh entry for each, with zero amounts,
     * replacing both earlier collections.
     */
    private void loadLedgers(){
        AccountingApi apiService = initState().retrofit.create(AccountingApi.class);
        retrofit2.Call<List<Ledger>> call = apiService.listLedgers(societyId);
        new ApiCallback<List<Ledger>>(call, initState(), this) {

            @Override
            public void onError(int errorCode, String error) {
                errorDisplayer.showError(error);
            }

            @Override
            public void onSuccess(List<Ledger> t) {
                entries = new ArrayList<LedgerBalanceEntry>();
                entriesById = new LongSparseArray<LedgerBalanceEntry>();
                for(Ledger l: t){
                    LedgerBalanceEntry entry = new LedgerBalanceEntry();
                    entry.ledger = l;
                    entry.debitAmount = entry.creditAmount = BigDecimal.ZERO;
                    entries.add(entry);
                    entriesById.put(l.id, entry);
                }
                // Sorted by name, ignoring case; the pseudo entry is inserted after sorting, so it
                // stays first whatever its name.
                Collections.sort(entries, new Comparator<LedgerBalanceEntry>() {
                    @Override
                    public int compare(LedgerBalanceEntry first, LedgerBalanceEntry second) {
                        return first.ledger.name.compareToIgnoreCase(second.ledger.name);
                    }
                });

                // Pseudo ledger on top that shows the income/expenditure difference
                Ledger ledger = new Ledger();
                ledger.type = LedgerType.None;
                ledger.name = "Income over Expenditure";
                // Id -1 marks the pseudo row for renderEntries, updateTotals and the id lookup; it
                // is sent along with the other balances on save.
                ledger.id = -1;
                ledger.societyId = societyId;

                LedgerBalanceEntry entry = new LedgerBalanceEntry();
                entry.ledger = ledger;
                entry.debitAmount = entry.creditAmount = BigDecimal.ZERO;
                entries.add(0, entry);
                entriesById.put(ledger.id, entry);
                loadOpeningBalances();
            }
        };
    }

    /**
     * Fetches the closing balances of the year before the shown one and keeps them as each entry's
     * saved values for the fill actions, then renders the rows. Balances for ledgers not in the
     * list are skipped. Entries with no balance keep the zeros set by loadOpeningBalances.
     */
    private void fetchCurrentBalances(){
        AccountingApi apiService = initState().retrofit.create(AccountingApi.class);
        retrofit2.Call<List<LedgerBalance>> call = apiService.listClosingBalances(societyId, financialYear-1);
        new ApiCallback<List<LedgerBalance>>(call, initState(), this) {

            @Override
            public void onError(int errorCode, String error) {
                errorDisplayer.showError(error);
            }

            @Override
            public void onSuccess(List<LedgerBalance> t) {
                for(LedgerBalance balance: t) {
                    LedgerBalanceEntry entry = entriesById.get(balance.ledgerId);
                    if(entry == null) {
                        continue;
                    }
                    entry.savedCredit = balance.credit;
                    entry.savedDebit = balance.debit;
                }
                renderEntries();
            }
        };
    }

    /**
     * Loads the amounts for financialYear, and runs again whenever the user picks another year.
     * The config request runs alongside the balance request, and nothing orders their replies.
     */
    private void loadOpeningBalances(){
        financialYearView.setText("FY: " + financialYear + " - " + (financialYear + 1));
        AccountingApi apiService = initState().retrofit.create(AccountingApi.class);

        retrofit2.Call<FinancialYearConfig> callFY = apiService.getFinancialYearConfig(societyId, financialYear);
        new ApiCallback<FinancialYearConfig>(callFY, initState(), LedgerBalancesActivity.this) {
            @Override
            public void onError(int errorCode, String error) {
                errorDisplayer.showError(error);
            }

            @Override
            public void onSuccess(FinancialYearConfig t) {
                financialYearConfig = t;
            }
        };

        retrofit2.Call<List<LedgerBalance>> call = apiService.getLedgerBalances(societyId, financialYear);
        new ApiCallback<List<LedgerBalance>>(call, initState(), this) {
            @Override
            public void onError(int errorCode, String error) {
                errorDisplayer.showError(error);
            }

            @Override
            public void onSuccess(List<LedgerBalance> t) {
                // The totals and every entry, saved values included, are reset first, so switching
                // years keeps nothing from the previous year.
                totalDebit = BigDecimal.ZERO;
                totalCredit = BigDecimal.ZERO;
                debitOthers = BigDecimal.ZERO;
                creditOthers = BigDecimal.ZERO;

                for(LedgerBalanceEntry entry: entries){
                    entry.debitAmount = entry.creditAmount = entry.savedDebit = entry.savedCredit = BigDecimal.ZERO;
                }
                for(LedgerBalance balance: t){
                    LedgerBalanceEntry entry = entriesById.get(balance.ledgerId);
                    if(entry == null) {
                        continue;
                    }
                    // Balances are signed: zero or positive is a debit, negative is a credit. For
                    // example, -250 gives creditAmount 250 and adds 250 to totalCredit; saving
                    // turns it back into 0 - 250 = -250.
                    if(balance.openingBalance.compareTo(BigDecimal.ZERO) >= 0){
                        entry.debitAmount = balance.openingBalance;
                        totalDebit = totalDebit.add(entry.debitAmount);
                    } else{
                        entry.creditAmount = balance.openingBalance.negate();
                        totalCredit = totalCredit.add(entry.creditAmount);
                    }
                }
                fetchCurrentBalances();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ledger_opening_balance, menu);
        return true;
    }

    private void onDateSelected(Date date){
        // Only the year of the picked date is kept, and the balances reload for that year.
        financialYear = DateUtils2.yearOf(date);
        loadOpeningBalances();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == android.R.id.text2){
            // The picker opens one day after the start of the shown financial year as computed by
            // DateUtils2.
            DatePickerFragment dateDialog = DatePickerFragment.newInstanceWithMode(5);
            Date start = DateUtils2.fiscalYearStart(financialYear);
            start = DateUtils2.addDays(start, 1);
            dateDialog.setDate(start);
            dateDialog.setDateListener(d -> onDateSelected(d));
            dateDialog.show(getSupportFragmentManager(), "datePicker");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Saving needs loaded totals and equal debit and credit sums; otherwise a message is shown
        // and nothing is sent.
        if (id == R.id.action_save) {
            if(totalCredit == null || totalDebit == null){
                Toast.makeText(this, "Balances are still loading", Toast.LENGTH_SHORT).show();
                return true;
            }
            if(totalCredit.compareTo(totalDebit) !=0){
                errorDisplayer.showError("Total Debit should match Total Credit for proper" +
                        " balance sheet data. Please fix that before saving");
                return true;
            }

            // Every row, the pseudo row included, is sent as debit minus credit, the same signed
            // form that loadOpeningBalances reads.
            Map<Long, BigDecimal> balanceByLedgerId = new HashMap<Long, BigDecimal>();
            for(LedgerBalanceEntry entry: entries){
                BigDecimal balance = entry.debitAmount.subtract(entry.creditAmount);
                balanceByLedgerId.put(entry.ledger.id, balance);
            }

            AccountingApi apiService = initState().retrofit.create(AccountingApi.class);
            retrofit2.Call<List<LedgerBalance>> call = apiService.setOpeningBalances(societyId, financialYear, balanceByLedgerId);
            new ApiCallback<List<LedgerBalance>>(call, initState(), this) {
                @Override
                public void onError(int errorCode, String error) {
                    errorDisplayer.showError(error);
                }

                @Override
                public void onSuccess(List<LedgerBalance> t) {
                    // On success, a local broadcast with action "action" and code 12 is sent
                    // before the screen closes.
                    Intent intent = new Intent("action");
                    intent.putExtra("code", 12);
                    LocalBroadcastManager.getInstance(LedgerBalancesActivity.this).sendBroadcast(intent);
                    finish();
                }
            };
            return true;
        } else if (id == R.id.action_year) {
            if(financialYearConfig == null){
                Toast.makeText(this, "Financial year is still loading", Toast.LENGTH_SHORT).show();
                return true;
            }
            // Before the range can be edited, the society's timezone is fetched. If its raw UTC
            // offset differs from the device's, the user must confirm first. getRawOffset leaves
            // out daylight saving, so only standard offsets are compared.
            SocietyApi societyApi = initState().retrofit.create(SocietyApi.class);
            retrofit2.Call<SocietySettings> call = societyApi.getSettings(societyId, societyId);
            new ApiCallback<SocietySettings>(call, initState(), this) {

                @Override
                public void onError(int errorCode, String error) {
                    errorDisplayer.showError(error);
                }

                @Override
                public void onSuccess(SocietySettings t) {
                    if(TimeZone.getDefault().getRawOffset() != TimeZone.getTimeZone(t.timezoneId).getRawOffset()){
                        DialogUtils.showMessageDialog(LedgerBalancesActivity.this, "Timezone mismatch",
                                "Your mobile timezone(" + TimeZone.getDefault().getID() + ") doesn't match with society timezone("
                                        + t.timezoneId + "). Changing FY range can result " +
                                        "into invalid data.\n\nDo you want to continue",
                                true, new DialogUtils.MessageListener() {
                                    @Override
                                    public void onAcknowledged() {
                                        changeFinancialYearRange();
                                    }
                                });
                    }else{
                        changeFinancialYearRange();
                    }
                }
            };

            return true;
        }  else if (id == R.id.action_edit) {
            if(financialYearConfig == null){
                Toast.makeText(this, "Financial year is still loading", Toast.LENGTH_SHORT).show();
                return true;
            }
            // The recompute runs only after the user acknowledges this dialog.
            DialogUtils.showMessageDialog(this, "Recompute Balances", "You can force recompute balances for all the ledgers of FY: " + financialYearConfig.financialYear +
                    ".\n This is useful if you are seeing inconsistencies in balance sheet.\n\nDo you want to continue?", true,
                    () -> recomputeBalances());

            return true;
        } else if (id == R.id.fill_all){
            // The rows are there once the balances have loaded.
            if(focusedEntry == null) return true;
            // Load previous values
            entriesContainer.removeAllViews();
            // renderEntries recomputes the others totals from these totals.
            totalDebit = totalCredit = BigDecimal.ZERO;
            // Each row gets its saved closing balances, and the totals are re-summed from them.
            // renderEntries then builds new rows and derives the others totals from these totals.
            for(LedgerBalanceEntry entry: entries){
                entry.creditAmount = entry.savedCredit;
                entry.debitAmount = entry.savedDebit;
                totalCredit = totalCredit.add(entry.creditAmount);
                totalDebit = totalDebit.add(entry.debitAmount);
            }
            renderEntries();
            return true;
        }  else if (id == R.id.fill_current){
            if(focusedEntry == null) return true;
            // Copies the focused row's saved values into it. Setting the field text runs that
            // row's watchers, which rebuild the totals from the others sums before updateTotals
            // shows them.
            BigDecimal amount = focusedEntry.creditAmount = focusedEntry.savedCredit;
            focusedEntry.debitAmount = focusedEntry.savedDebit;
            if(focusedEntry.creditField != null) {
                focusedEntry.creditField.setText(numberFormat.format(amount.doubleValue()));
                focusedEntry.debitField.setText(numberFormat.format(focusedEntry.debitAmount.doubleValue()));
            }
            updateTotals();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

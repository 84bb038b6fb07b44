/*
 * Runs the society accounts screens end to end under Robolectric, one user flow per test. Each
 * test registers JSON answers on the test server, then signs in through AppDriver and opens the
 * accounts screen from the dashboard drawer on a chosen tab. It acts as a user would and then
 * checks either the requests the app sent or the views it shows. setUp registers the ledgers and
 * bill settings before every test. Tests add the answers their own screens ask for before opening
 * them. The j, ledger and item helpers build that JSON in single quotes and swap them for double
 * quotes.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import app.api.ApiSession;
import okhttp3.mockwebserver.RecordedRequest;

/** The society's accounts, as an Admin opens them from the dashboard's drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Four ledgers with ids 21 to 24. Only ledger 22 has a linkId above zero (7), so only it gets
     * linkType BankAccount. Tests rely on these ids: 21 for entries, 21 and 22 for the cash
     * deposit, and 24 for the edit.
     */
    static final String LEDGERS = j("[" + ledger(21, 17, "Cash", "CashAccount", 2, 0) + "," + ledger(22, 4, "State Bank", "None", 0, 7) + ","
            + ledger(23, 14, "Repairs", "MiscellaneousExpense", 10, 0) + "," + ledger(24, 16, "Maintenance", "Maintenance", 5, 0) + "]");
    /**
     * The GST test rewrites this text with String.replace on the exact text "enableGst":false and
     * "gstNumber":"". If the spacing or order of those pairs changes, the replace matches nothing
     * and that test loses its GST switch.
     */
    static final String BILL_SETTINGS = j("{'societyId':1,'invoicePrefix':'INV','invoiceDigits':4,'invoiceSuffix':'','receiptPrefix':'RCT','receiptDigits':4,"
            + "'receiptSuffix':'','creditPrefix':'CR','creditDigits':4,'creditSuffix':'','gstNumber':'','panNo':'','enableGst':false,'enablePan':false,"
            + "'enableTds':false,'allowPartial':true,'nextInvoiceId':12,'nextReceiptId':8,'nextCreditId':1,'allowPayModes':15,'invoiceFooter':'',"
            + "'receiptFooter':'','billFormatId':0,'paytmUrl':'','defaulterMin':0,'duesType':0,'defaulterInvoice':0,'lateItemName':'Late fee',"
            + "'duesExpanded':false,'mobikwikId':'','allowUpdateOnline':false,'noInvoiceAdvance':false,'noAdvanceSettle':false,'noAnyAdvance':false,"
            + "'reminderFrequency':0,'shrinkBillItems':false,'billIconId':0,'expenseApproval':1,'salaryApproval':false,'rejectedExpense':false,"
            + "'selfExpense':false,'legacyBilling':false,'tanNo':'','nextStaffId':1,'clearDuesFooter':''}");
    /**
     * As a JUnit rule, the server is set up and torn down around each test. Answers and recorded
     * requests therefore start fresh per test.
     */
    @Rule
    public final JobServer server = new JobServer();
    /**
     * JUnit builds a new test instance per test method, so the driver's current screen never
     * carries over from another test.
     */
    private final AppDriver app = new AppDriver();

    /**
     * Swaps every single quote, so data passed through here cannot hold an apostrophe in a text
     * value. For example, {'id':1} becomes {"id":1}.
     */
    static String j(String json) {
        return json.replace('\'', '"');
    }

    /**
     * Returns single-quoted JSON, which callers must pass through j. LEDGERS does this with its
     * outer j, and other tests wrap each call. The name is inserted as it is, so it must not
     * contain a quote.
     */
    static String ledger(long id, long groupId, String name, String type, int typeCode, long linkId) {
        // A linkId above zero picks BankAccount. ledger(22, 4, ..., 7) gives linkType BankAccount
        // with linkId 7, while a linkId of 0 gives None.
        return "{'id':" + id + ",'groupId':" + groupId + ",'name':'" + name + "','description':'','societyId':1,'receivableId':0,'payableId':0,"
                + "'pgReceivableId':0,'createdOn':1700000000000,'type':'" + type + "','typeCode':" + typeCode + ",'canDelete':true,'linkType':'"
                + (linkId > 0 ? "BankAccount" : "None") + "','linkId':" + linkId + "}";
    }

    @Before
    public void setUp() {
        server.admin();
        // Tests that need an extra ledger register this path again with their own list, as the
        // edit test does.
        server.on("GET rest/societies/1/accounts/ledgers", LEDGERS);
        server.on("GET rest/societies/1/settings/bill", BILL_SETTINGS);
    }

    /**
     * Signs in, picks the drawer's accounts item and turns the pager to the tab. The tests use tab
     * 0 for the summary, 1 for the cash deposit and expense actions, 3 for reports, 4 for ledgers
     * and 5 for bank accounts.
     */
    private SocietyAccountsActivity openAccounts(int tab) {
        app.signInToDashboard();
        // The cast fails with a ClassCastException if the drawer item starts any other screen.
        SocietyAccountsActivity accounts = (SocietyAccountsActivity) app.openDrawer(R.id.nav_accounts);
        ((ViewPager) accounts.findViewById(R.id.container)).setCurrentItem(tab);
        // Idling after setCurrentItem lets the tab's page be built and its queued main-thread work
        // run before the test looks for its views.
        ShadowLooper.idleMainLooper();
        return accounts;
    }

    /**
     * Follows app.current, so tests that finished a child screen set app.current back to the
     * accounts screen before calling this.
     */
    private View screen() {
        return app.current.getWindow().getDecorView();
    }

    @Test
    public void summaryShowsTheTotalsOfThePeriodPicked() {
        // Both summary requests get this same answer. Income therefore reads 5,000 after the
        // second load as well, and only the request's time range tells the two loads apart.
        server.on("GET rest/societies/1/accounts/summary", j("{'prevFy':2025,'currentFyClosed':false,'prevFyClosed':true,"
                + "'accountsSummary':{'actualIncomeTrend':[{'eventTime':1764547200000,'amount':5000,'index':0}],"
                + "'actualExpenseTrend':[{'eventTime':1764547200000,'amount':1200,'index':0}],'actualIncomeCurrent':5000,'actualExpenseCurrent':1200,"
                + "'actualIncomePrevious':0,'actualExpensePrevious':0,'cashInHand':[],'cashAtBank':[],'cashTotal':800,'bankTotal':3000,"
                + "'actualIncomeLedgerTrend':[],'actualExpenseLedgerTrend':[]},"
                + "'metaData':{'axisIntervals':[{'eventStart':1764547200000,'eventEnd':1767225599000,'label':'Dec'}],"
                + "'startTime':1764547200000,'endTime':1767225599000,'startTimePrev':1761955200000,'endTimePrev':1764547199000,'frequency':3}}"));
        SocietyAccountsActivity accounts = openAccounts(0);
        TextView income = accounts.findViewById(R.id.totalIncome);
        // Waits for the first load to fill the income total, so the spinner change below is a
        // second, separate request.
        app.waitFor(() -> income.getText().length() > 0);

        ((android.widget.Spinner) accounts.findViewById(R.id.spinner1)).setSelection(4);
        // Two requests: the one made on opening and the one the new spinner selection starts.
        // waitFor gives up after 20 seconds without failing, so the assertions below report a
        // miss.
        app.waitFor(() -> server.sent("GET", "rest/societies/1/accounts/summary").size() == 2);

        // The answer's 5000 must appear with a thousands separator.
        assertTrue(income.getText().toString(), income.getText().toString().contains("5,000"));
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(monthStart.get(Calendar.YEAR), monthStart.get(Calendar.MONTH), 1, 0, 0, 0);
        monthStart.set(Calendar.MILLISECOND, 0);
        // end is the first instant of the current month in the default time zone. After stepping
        // back a month, startTime must be the first instant of the month before. For a run on the
        // 15th of a month, the range checked runs from the 1st of the previous month up to just
        // before the 1st of this one.
        long end = monthStart.getTimeInMillis();
        monthStart.add(Calendar.MONTH, -1);
        RecordedRequest previousMonth = server.sent("GET", "rest/societies/1/accounts/summary").get(1);
        assertEquals(String.valueOf(monthStart.getTimeInMillis()), previousMonth.getRequestUrl().queryParameter("startTime"));
        assertTrue(Long.parseLong(previousMonth.getRequestUrl().queryParameter("endTime")) < end);
    }

    @Test
    public void reportsOpenAfterMovingTwoTabsAwayAndBack() {
        // Granting storage up front lets a report opened from this tab go on without asking for
        // the permission.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SocietyAccountsActivity accounts = openAccounts(3);
        ViewPager pager = accounts.findViewById(R.id.container);
        // Going from tab 3 to 0 moves three pages away. With the pager's default limit of one page
        // on each side, the reports page is dropped and built again on the way back.
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();

        // A null root searches the whole current screen, which is still the accounts screen.
        app.tapText(null, accounts.getString(R.string.acc_pending_bill_title));

        // getLatestDialog gives the dialog shown last, and is null if no dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void gstReportsShowOnceGstIsTurnedOnInTheSettings() {
        // Built by text replacement on the double-quoted settings, so it needs no j.
        String gstOn = BILL_SETTINGS.replace("\"enableGst\":false", "\"enableGst\":true").replace("\"gstNumber\":\"\"", "\"gstNumber\":\"27AAAAA0000A1Z5\"");
        server.on("GET rest/societies/1/accounts/tds", "[]");
        // The save answers with GST on, whatever body the app sends.
        server.on("PUT rest/societies/1/settings/bill", gstOn);
        SocietyAccountsActivity accounts = openAccounts(3);
        // If the label is already hidden, waitFor returns at once, and the assertion below holds
        // either way.
        app.waitFor(() -> !accounts.findViewById(R.id.gstLabel).isShown());
        assertFalse(accounts.findViewById(R.id.gstLabel).isShown());

        app.menu(R.id.action_accounts_settings);
        AccountsSettingsActivity settings = (AccountsSettingsActivity) app.follow();
        // Reads the private billSettings field by reflection, and waits until the settings screen
        // has loaded its copy before the GET answer is switched.
        app.waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(settings, "billSettings") != null);
        // From here on, every reload of the bill settings reads GST as on.
        server.on("GET rest/societies/1/settings/bill", gstOn);
        settings.findViewById(R.id.gstin).performClick();
        ((TextView) AppDriver.dialogView().findViewById(android.R.id.text1)).setText("27AAAAA0000A1Z5");
        app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // A third GET of the bill settings is the reload that follows the save.
        app.waitFor(() -> server.sent("GET", "rest/societies/1/settings/bill").size() == 3);
        // The reports tab on the accounts screen shows its GST label only after that reload.
        app.waitFor(() -> accounts.findViewById(R.id.gstLabel).isShown());
        settings.findViewById(R.id.gstin).performClick();
        app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE); // saved again as it is: the reports reload once more
        app.waitFor(() -> server.sent("GET", "rest/societies/1/settings/bill").size() == 4 // asked, and its answer handled
                && ApiSession.getInstance().getHttpClient().dispatcher().runningCallsCount() == 0);
        // follow made the settings screen current, so it is finished and the accounts screen is
        // made current again for tapText.
        settings.finish();
        app.current = accounts;
        app.tapText(null, "GST");

        // Two reloads happened, so the count must be exactly one: a second reload must not add the
        // GST rows again.
        assertEquals("GST rows shown once", 1, app.visibleTexts().stream().filter("Input Tax Credit"::equals).count());
        assertNotNull(AppDriver.find(screen(), "Output GST"));
    }

    @Test
    public void ledgerIsAddedWithItsName() {
        // Group 16 (Income) comes first. The test never picks a group, so the group sent on save
        // comes from what the form starts with.
        server.on("GET rest/accounting/groups", j("[{'id':16,'parentId':0,'name':'Income','bsCategory':'None','collapsed':false,'itemOrder':1},"
                + "{'id':14,'parentId':0,'name':'Indirect Expenses','bsCategory':'None','collapsed':false,'itemOrder':2}]"));
        server.on("GET rest/societies/1/accounts/year/0/config", j("{'financialYear':2026,'startDate':1775001600000,'endDate':1806537599000,'openingIoE':0,"
                + "'closingIoE':0,'closed':false,'initDone':true,'closedBy':0,'manualOpening':false,'manualOpeningBy':0,'folderId':0,'societyId':1}"));
        server.on("GET rest/societies/1/accounts/ledgers/balance", "[]");
        server.on("POST rest/societies/1/accounts/ledgers", j(ledger(25, 16, "Parking Charges", "None", 0, 0)));
        openAccounts(4);
        // openAccounts left app.current on the accounts screen, so the add button is found there.
        app.current.findViewById(R.id.addLedger).performClick();
        SocietyLedgerActivity ledger = (SocietyLedgerActivity) app.follow();
        // The receivable spinner has entries only after the form has loaded its data, so saving
        // before then would test an empty form.
        app.waitFor(() -> ((android.widget.Spinner) ledger.findViewById(R.id.ledgerReceivable)).getCount() > 0);

        app.menu(R.id.action_save);
        // getError returns null when no error is set, and String.valueOf then gives "null", which
        // shows in the failure message.
        assertEquals("Ledger name is required", String.valueOf(((TextView) ledger.findViewById(R.id.ledgerName)).getError()));
        app.type(R.id.ledgerName, "Parking Charges");
        app.menu(R.id.action_save);
        // The form finishes only after the save succeeds, so this also waits for the POST answer.
        app.waitFor(ledger::isFinishing);

        assertTrue(ledger.isFinishing());
        String body = server.sent("POST", "rest/societies/1/accounts/ledgers").get(0).getBody().readUtf8();
        // The sent body must carry the typed name and group 16.
        assertTrue(body, body.contains("\"name\":\"Parking Charges\"") && body.contains("\"groupId\":16"));
    }

    @Test
    public void anIncomeLedgerEditedWithoutAGatewayReceivableIsSavedWithoutOne() {
        server.on("GET rest/accounting/groups", j("[{'id':16,'parentId':0,'name':'Income','bsCategory':'None','collapsed':false,'itemOrder':1},"
                + "{'id':5,'parentId':0,'name':'Accounts Receivables','bsCategory':'None','collapsed':false,'itemOrder':2}]"));
        server.on("GET rest/societies/1/accounts/year/0/config", j("{'financialYear':2026,'startDate':1775001600000,'endDate':1806537599000,'openingIoE':0,"
                + "'closingIoE':0,'closed':false,'initDone':true,'closedBy':0,'manualOpening':false,'manualOpeningBy':0,'folderId':0,'societyId':1}"));
        server.on("GET rest/societies/1/accounts/ledgers/balance", "[]");
        // LEDGERS holds exactly one ], the closing one, so this appends ledger 26 in group 5
        // (Accounts Receivables) with type Receivable.
        server.on("GET rest/societies/1/accounts/ledgers", LEDGERS.replace("]", "," + j(ledger(26, 5, "Members Dues", "Receivable", 3, 0)) + "]"));
        // The PUT goes to the ledger's own path under rest/accounting, not to the society's ledger
        // list.
        server.on("PUT rest/accounting/ledgers/24", j(ledger(24, 16, "Maintenance Charges", "Maintenance", 5, 0)));
        openAccounts(4);
        app.waitFor(() -> AppDriver.find(screen(), "Maintenance") != null);
        View row = AppDriver.row(screen(), "Maintenance");
        // AppDriver.row climbs to the child of the AdapterView, so its parent is the ledgers list.
        ListView ledgers = (ListView) row.getParent();
        int position = ledgers.getPositionForView(row);
        ledgers.getOnItemLongClickListener().onItemLongClick(ledgers, row, position, ledgers.getItemIdAtPosition(position)); // held to edit
        SocietyLedgerActivity ledger = (SocietyLedgerActivity) app.follow();
        // Waits until the gateway spinner offers more than one entry, the sign used here that its
        // choices have arrived.
        app.waitFor(() -> ((android.widget.Spinner) ledger.findViewById(R.id.gatewayLedger)).getCount() > 1);

        app.type(R.id.ledgerName, "Maintenance Charges");
        app.menu(R.id.action_save);
        app.waitFor(ledger::isFinishing);

        // Waits for the first PUT and parses its body.
        com.google.gson.JsonObject body = app.sentJson(server, "PUT", "rest/accounting/ledgers/24", 1);
        assertEquals(body.toString(), "Maintenance Charges", body.get("name").getAsString());
        // Ledger 26 is offered as a receivable, but none is picked, so pgReceivableId must be sent
        // as 0.
        assertEquals(body.toString(), 0, body.get("pgReceivableId").getAsLong());
    }

    @Test
    public void cashDepositJournalEntryIsSaved() {
        server.on("POST rest/accounting/journal/entry", j("{'id':41,'societyId':1,'ledgerDebit':22,'ledgerCredit':21,'amount':1500,'narration':'',"
                + "'transactionDate':1765000000000,'entryType':0,'entryId':0,'attachments':[]}"));
        openAccounts(1);
        app.tapText(null, app.current.getString(R.string.cash_deposit_title));
        JournalEntryActivity entry = (JournalEntryActivity) app.follow();
        // The debit field is a TextView that the screen fills itself. Its text shows the screen
        // has set up its ledgers.
        app.waitFor(() -> ((TextView) entry.findViewById(R.id.debitSpinner)).getText().length() > 0);

        app.menu(R.id.action_save);
        // Saving with no amount must set this error and send nothing.
        assertEquals("Please provide valid amount", String.valueOf(((TextView) entry.findViewById(R.id.amount)).getError()));
        app.type(R.id.amount, "1500");
        app.menu(R.id.action_save);
        app.waitFor(entry::isFinishing);

        String body = server.sent("POST", "rest/accounting/journal/entry").get(0).getBody().readUtf8();
        // Only the amount is typed. The debit ledger 22, the only one linked to a bank account,
        // and the credit ledger 21 (Cash) come from the screen itself.
        assertTrue(body, body.contains("\"ledgerDebit\":22") && body.contains("\"ledgerCredit\":21") && body.contains("\"amount\":1500"));
    }

    @Test
    public void ledgerEntryOpensFromTheLedgersEntries() {
        server.on("GET rest/societies/1/accounts/year/0/config", j("{'financialYear':2026,'startDate':1775001600000,'endDate':1806537599000,'openingIoE':0,"
                + "'closingIoE':0,'closed':false,'initDone':true,'closedBy':0,'manualOpening':false,'manualOpeningBy':0,'folderId':0,'societyId':1}"));
        server.on("GET rest/societies/1/accounts/ledgers/balance", j("[{'debit':4500,'credit':1000,'financialYear':2026,'ledgerId':21,'folderId':0,'openingBalance':0}]"));
        server.on("GET rest/accounting/ledgers/21/balance", j("{'debit':4500,'credit':1000,'financialYear':2026,'ledgerId':21,'folderId':0,'openingBalance':2000}"));
        server.on("GET rest/accounting/ledgers/21/balance/compute", j("[{'debit':2000,'credit':0,'financialYear':2026,'ledgerId':21,'folderId':0,'openingBalance':2000},"
                + "{'debit':4500,'credit':1000,'financialYear':2026,'ledgerId':21,'folderId':0,'openingBalance':2000}]"));
        StringBuilder entries = new StringBuilder("[");
        // Builds 17 entries with ids 101 to 117, amounts of 100 × i and narrations "Dues i". For
        // example, i = 17 gives id 117, amount 1700 and "Dues 17".
        for (int i = 1; i <= 17; i++)
            entries.append(i > 1 ? "," : "").append(j("{'id':" + (100 + i) + ",'societyId':1,'groupId':0,'subType':0,'subTypeId':0,'addedBy':1,"
                    + "'addedOn':1765000000000,'ledgerDebit':21,'ledgerCredit':24,'narration':'Dues " + i + "','attachments':[],"
                    + "'transactionDate':1765000000000,'entryType':0,'entryId':0,'entryItemId':0,'amount':" + (100 * i) + "}"));
        server.on("GET rest/accounting/ledgers/21/entries", entries.append("]").toString());
        // Only entry 117 gets an attachments answer, as only it is opened.
        server.on("GET rest/accounting/journal/entry/117/attachments", "[]");
        openAccounts(4);
        app.waitFor(() -> AppDriver.find(screen(), "Cash") != null);
        app.tapText(null, "Cash");
        ViewLedgerEntriesActivity ledger = (ViewLedgerEntriesActivity) app.follow();
        ListView rows = ledger.findViewById(R.id.ledgerEntries);
        // The list holds three rows beyond the 17 entries, so 20 means every entry has arrived.
        app.waitFor(() -> rows.getCount() == 20);

        // Position 17 is the row for entry 117. Its amount of 1700 must show as 1,700 along with
        // its narration.
        rows.performItemClick(null, 17, rows.getItemIdAtPosition(17));
        JournalEntryActivity entry = (JournalEntryActivity) app.follow();

        assertEquals("1,700", ((TextView) entry.findViewById(R.id.amount)).getText().toString());
        assertEquals("Dues 17", ((TextView) entry.findViewById(R.id.narration)).getText().toString());
    }

    @Test
    public void expenseOrderWithTwoItemsIsSavedThenApproved() {
        server.on("GET rest/societies/1/accounts/bank", "[]");
        server.on("GET rest/societies/1/vendors", j("[{'id':51,'societyId':1,'name':'Ravi Plumbing','dialCode1':91,'contact1':'9800000051','dialCode2':0,"
                + "'contact2':'','address':'Shop 4, Main Road','city':'Pune','state':'MH','country':'IN','pinCode':'411001','email':'','ticketCategory':0,"
                + "'categories':[],'latitude':0,'longitude':0,'description':'','addedBy':1,'addedOn':1700000000000,'mgmtOnly':true,'tdsType':0,"
                + "'panNo':'','payableId':0}]"));
        String order = "{'id':31,'societyId':1,'type':0,'invoiceNo':'','invoiceDate':1765000000000,'vendor':'Ravi Plumbing','vendorId':51,'vendorPan':'',"
                + "'vendorGstin':'','vendorAddress':'Shop 4, Main Road','note':'','addedBy':2,'addedOn':1765000000000,'status':0,'slipNo':'EXP-31',"
                + "'items':[" + item(61, "Pipes", 800) + "," + item(62, "Labour", 400) + "],'approvers':[],'payments':[],'attachments':[],"
                + "'tds':0,'tdsAmount':0,'tdsConfigId':0,'tdsName':''}";
        // The POST answers with the saved order whatever the body is, so the request body is
        // checked separately below.
        server.on("POST rest/societies/1/purchase/orders", j(order));
        server.on("GET rest/societies/1/purchase/orders", j("[" + order + "]"));
        server.on("GET rest/societies/1/purchase/orders/31", j(order));
        server.on("GET rest/societies/1/purchase/orders/31/attachments", "[]");
        // The approve endpoint answers with status 1, the order after approval.
        server.on("GET rest/societies/1/purchase/orders/31/approve", j(order.replace("'status':0", "'status':1")));
        SocietyAccountsActivity accounts = openAccounts(1);
        app.tapText(null, accounts.getString(R.string.new_expense_title));
        ExpenseOrderActivity expense = (ExpenseOrderActivity) app.follow();
        // The expense screen opens a vendor picker on its own. The wait covers both the dialog
        // appearing and the vendor list arriving in it.
        app.waitFor(() -> ShadowDialog.getLatestDialog() != null && AppDriver.find(AppDriver.dialogView(), "Ravi Plumbing") != null);
        app.tapText(AppDriver.dialogView(), "Ravi Plumbing");
        for (String[] item : new String[][]{{"Pipes", "800"}, {"Labour", "400"}}) {
            expense.findViewById(R.id.addItemText).performClick();
            // Idling lets the item dialog be shown, so dialogView reads that dialog and not the
            // vendor picker.
            ShadowLooper.idleMainLooper();
            View itemDialog = AppDriver.dialogView();
            ((TextView) itemDialog.findViewById(R.id.description)).setText(item[0]);
            ((TextView) itemDialog.findViewById(R.id.amount)).setText(item[1]);
            app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        }
        app.menu(R.id.action_save);
        app.waitFor(expense::isFinishing);
        String body = server.sent("POST", "rest/societies/1/purchase/orders").get(0).getBody().readUtf8();
        // Both items and the picked vendor's id 51 must be in the POST.
        assertTrue(body, body.contains("\"description\":\"Pipes\"") && body.contains("\"description\":\"Labour\"") && body.contains("\"vendorId\":51"));

        // The expense screen has finished, so the accounts screen is made current again before
        // tapping its all-expenses entry.
        app.current = accounts;
        app.tapText(null, accounts.getString(R.string.all_expenses_title));
        app.follow();
        app.waitFor(() -> AppDriver.find(screen(), "Ravi Plumbing") != null);
        app.tapText(null, "Ravi Plumbing");
        ExpenseOrderActivity pending = (ExpenseOrderActivity) app.follow();
        // The approval form shows only once order 31 has loaded with status 0.
        app.waitFor(() -> pending.findViewById(R.id.approvalForm).isShown());
        ((android.widget.RadioButton) pending.findViewById(R.id.radioApproved)).setChecked(true);
        app.tap(R.id.finishApproval);
        app.waitFor(pending::isFinishing);

        // Approval is sent as a GET with approved=true in the query.
        assertEquals("true", server.sent("GET", "rest/societies/1/purchase/orders/31/approve").get(0).getRequestUrl().queryParameter("approved"));
    }

    @Test
    public void allExpensesReportAsksForWhatTheListShows() {
        // on returns the server, so answers can be chained.
        server.on("GET rest/societies/1/purchase/orders", "[]")
                .on("OPTIONS rest/societies/1/purchase/orders/report/filtered", "{\"stateCode\":0,\"tokens\":{}}")
                .on("GET rest/login/auth/token/short", "{\"tokens\":{\"token\":\"sh0rt\"}}");
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SocietyAccountsActivity accounts = openAccounts(1);
        app.tapText(null, accounts.getString(R.string.all_expenses_title));
        app.follow();
        app.menu(R.id.action_report);
        // The report has started once a fragment tagged fileDownload exists on the current
        // screen's framework fragment manager.
        app.waitFor(() -> app.current.getFragmentManager().findFragmentByTag("fileDownload") != null);

        RecordedRequest report = server.sent("OPTIONS", "rest/societies/1/purchase/orders/report/filtered").get(0);
        // queryParameter returns "" only when the parameter is sent with an empty value, and null
        // when it is missing. The list has no vendor filter, so the parameter must be present but
        // empty.
        assertEquals("no vendor named, as the list asks", "", report.getRequestUrl().queryParameter("vendorName"));
    }

    @Test
    public void bankAccountKeepsItsTypeOrTakesTheOnePicked() {
        // Format slots, in order: id, ledgerId, bank name, last digit of the account number, and
        // accountType. The result still needs j.
        String bank = "{'id':%d,'societyId':1,'ledgerId':%d,'bankName':'%s','accountHolder':'Green Park','accountNumber':'00012345678%d','ifscCode':'SBIN0001',"
                + "'upiId':'','onlineDefault':false,'onlineAmount':0,'addedBy':1,'addedOn':1700000000000,'accountType':%d}";
        // Account 7 has type 0 and account 8 has type 1. Every PUT answers with account 7
        // unchanged.
        server.on("GET rest/societies/1/accounts/bank", j("[" + String.format(bank, 7, 22, "State Bank", 1, 0) + "," + String.format(bank, 8, 25, "City Bank", 2, 1) + "]"))
                .on("PUT rest/societies/1/accounts/bank", j(String.format(bank, 7, 22, "State Bank", 1, 0)))
                .on("GET rest/societies/1/accounts/year/0/config", j("{'financialYear':2026,'startDate':1775001600000,'endDate':1806537599000,'societyId':1}"))
                .on("GET rest/societies/1/accounts/ledgers/balance", "[]");
        openAccounts(5);
        app.tapRow(R.id.accountList, "City Bank");
        android.widget.Spinner type = AppDriver.dialogView().findViewById(R.id.accountType);
        // Type 1 must show as Savings in the edit dialog.
        assertEquals("Savings", String.valueOf(type.getSelectedItem()));
        // Cancelling sends no PUT, so the first PUT below belongs to account 7.
        app.tapDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);

        app.tapRow(R.id.accountList, "State Bank");
        type = AppDriver.dialogView().findViewById(R.id.accountType);
        assertEquals("Current", String.valueOf(type.getSelectedItem()));
        // Kept so the test can wait for this dialog to close before opening the next one, since
        // getLatestDialog would otherwise return it.
        android.app.Dialog kept = ShadowDialog.getLatestDialog();
        app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Saved without a change, the type must go out as 0, the value it came with.
        assertEquals(0, app.sentJson(server, "PUT", "rest/societies/1/accounts/bank", 1).get("accountType").getAsInt());
        app.waitFor(() -> !kept.isShowing());
        app.tapRow(R.id.accountList, "State Bank");
        ((android.widget.Spinner) AppDriver.dialogView().findViewById(R.id.accountType)).setSelection(2);
        // Idling lets the spinner's selection be handled before the dialog is saved.
        ShadowLooper.idleMainLooper();
        app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);

        com.google.gson.JsonObject changed = app.sentJson(server, "PUT", "rest/societies/1/accounts/bank", 2);
        assertEquals(2, changed.get("accountType").getAsInt());
        // overDraft is not in the bank answer, so it is set by the screen, which sends true when
        // type 2 is picked.
        assertTrue(changed.get("overDraft").getAsBoolean());
    }

    /**
     * Returns single-quoted JSON for use inside the order, which goes through j later. Each item
     * sits on ledger 23 (Repairs) with one unit priced at its amount. For example, item(61,
     * "Pipes", 800) gives 1 × 800 = 800.
     */
    static String item(long id, String description, int amount) {
        return "{'id':" + id + ",'itemEntryId':0,'ledgerId':23,'templateItemId':0,'description':'" + description + "','readingCurrent':0,'readingPast':0,"
                + "'units':1,'unitPrice':" + amount + ",'amount':" + amount + ",'groupId':0,'itemTypeId':0,'discount':0,'sgst':0,'cgst':0,'igst':0,"
                + "'advAmount':0,'manualDiscount':0,'itemCount':1,'addedBy':1,'addedOn':1765000000000,'cgstShare':0,'sgstShare':0,'category':0}";
    }
}

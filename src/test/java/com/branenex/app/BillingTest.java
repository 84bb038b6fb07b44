/*
 * Drives the payment collection screens under Robolectric as an admin, against a JobServer that
 * answers canned JSON by method and path, then checks what the screens show and the request bodies
 * they send. setUp registers the answers that opening Collect Payment needs. Each test adds or
 * re-registers answers for its own screens before reaching them, as editSchedule does for the
 * schedules list. openCollectPayment signs in and waits for the tab pager.
 * newScheduleWithItsDueDate and editSchedule build on it to reach the schedule wizard, whose six
 * pages are walked with txtNext; each test waits for the activity to finish before reading what
 * was sent.
 */
package com.branenex.app;

import static com.branenex.app.AccountsTest.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import app.api.DateUtils2;

/** Bills and their schedules, settings and discounts, as an Admin runs them from the drawer's Collect Payment. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Society settings JSON that collectPaymentAnswers answers to every test in this class and to
     * any caller that reuses it.
     */
    static final String SETTINGS = j("{'societyId':1,'accountsFolder':0,'timezoneId':'Asia/Kolkata','currency':'INR','currSymbol':'Rs','currAbbrev':'INR',"
            + "'currLong':'Rupees','currDecimal':'Paise','fyStartMonth':3,'directoryVisible':true,'autoAddMembersWithApartment':true,"
            + "'autoRemoveMembersWithApartment':true,'rentAgreementRequired':false,'policeVerificationRequired':false,'acceptJoinRequests':true,"
            + "'showWelcomeMessage':false,'acceptInterSociety':false,'enableHelpDesk':true,'allowVendorAssign':false,'communityTicket':false,"
            + "'allowPoll':true,'allowChat':true,'denyOwnerPost':false,'denyTenantPost':false,'allowChatGroups':true,'disableEmail':false,"
            + "'disableSms':false,'disableNotifications':false,'disableBillNotify':false,'allowStaffAdd':true,'enableIntercom':false,"
            + "'noVehicleDelete':false,'joinRejectMsg':'','mailReplyTo':'','areaUnit':'sq ft','hideTenantBill':false,'newFaceReco':false}");
    /**
     * The only flat. Its id 11 is the id in the rest/apartments/11 paths and the apartmentId every
     * bill() carries, and its short name A-101 is the text tests wait for and tap.
     */
    static final String FLAT = j("{'id':11,'unitType':0,'flatNo':'101','shortName':'A-101','longName':'Tower A 101','uniqueName':'A-101','floorNo':1,"
            + "'buildingId':3,'societyId':1,'addedDate':1700000000000,'modifiedDate':1700000000000,'addedBy':1,'modifiedBy':1,'societyChatGroupId':0,"
            + "'manualStatus':false,'latitude':0,'longitude':0,'area':1200,'extension':'','allocationStatus':'SelfOccupied','tags':[],'order':1,"
            + "'openingAdvance':0,'openingAdvanceFy':0,'noBillReminder':false,'hideTenantBill':false,'attributes':[]}");
    /**
     * Schedule 81 with one Maintenance item of 2500 on ledger 24; it is the POST answer for a new
     * schedule and the stored schedule to edit. Tests make variants with String.replace on exact
     * substrings such as "'maxLatePayment':0,'maxLatePaymentType':0". Reordering or respacing
     * those fields here makes a replace match nothing, so the variant silently keeps the stored
     * values.
     */
    static final String SCHEDULE = j("{'id':81,'societyId':1,'name':'Maintenance 2026','details':'','scheduleFrequency':'Monthly','iterations':-1,"
            + "'dayExecuted':1764547200000,'runCount':1,'dueDate':4102444800000,'dayOfMonth':0,'rounding':0,'scale':0,'allowAdvance':true,"
            + "'hasLatePayment':false,'graceDays':0,'latePaymentRule':'None','latePaymentCharges':0,'maxLatePayment':0,'maxLatePaymentType':0,"
            + "'latePayments':[],'paused':false,'visibility':0,'addedBy':1,'addedDate':1764547200000,'modifiedBy':1,'modifiedOn':1764547200000,"
            + "'items':[{'id':82,'scheduleId':81,'name':'Maintenance','ledgerId':24,'amount':2500,'applyGST':false,'sgstCharges':9,'cgstCharges':9,"
            + "'latePaymentCharges':0,'latePaymentRule':'None','groupId':0,'serviceId':0,'includeTagId':0,'excludeTagId':0,"
            + "'enableAllocationBased':false,'allocationStatus':'SelfOccupied','calculationType':1,'resetSource':false,'areaMax':0,'areaMin':0,"
            + "'buildingId':0}],'onlyAdvance':false,'excludeTags':[],'modifiedByName':'Asha Rao','onlinePayment':true,"
            + "'latePaymentComputed':1764547200000,'ownerViewTagId':0,'tenantViewTagId':0,'deleted':false,'pendingRefresh':false}");
    /**
     * As a JUnit rule on an instance field, each test method gets a fresh server with its own
     * answers and recorded requests.
     */
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    /**
     * Builds a bill JSON for flat 11 with one Maintenance item whose id is 70 + id, so bill 101
     * gets item 171. The replace moves the item from ledger 23 to ledger 24, where the item text
     * has that ledger, so it matches the schedule's item. Only status 3 appends paidOn and
     * paymentMode Cash; any other status just closes the object.
     */
    static String bill(long id, String invoice, int amount, int status) {
        return "{'id':" + id + ",'version':1,'instanceId':0,'societyId':1,'flatSocietyId':1,'invoiceNumber':'" + invoice + "','invoiceTo':'Asha Rao',"
                + "'invoiceDate':1764547200000,'advance':false,'receivedBankId':0,'creatorId':0,'creatorCode':0,'apartmentId':11,'referenceId':0,"
                + "'referenceCode':0,'partial':false,'partialAmt':0,'paidBy':0,'paidByName':'','paymentGroupId':0,'payoutAmount1':0,'payoutAmount2':0,"
                + "'pendingPayout':false,'gatewayFee':0,'bank':'','accountNo':'','referenceNo':'','comment':'','doNotNotify':false,'visibility':0,"
                + "'refundedAmt':0,'items':[" + AccountsTest.item(70 + id, "Maintenance", amount).replace("'ledgerId':23", "'ledgerId':24") + "],"
                + "'dueDate':4102444800000,'verifiedBy':0,'requestedBy':0,'verificationComment':'','addedOn':1764547200000,'receiptNumber':'',"
                + "'allowPayModes':15,'modifiedOn':1764547200000,'paymentFrequency':'Monthly','status':" + status
                + (status == 3 ? ",'paidOn':1765000000000,'paymentMode':'Cash'}" : "}");
    }

    /**
     * Static so that it can be called with any JobServer. The schedules list starts empty, and
     * tests that need a schedule re-register that path before opening the screen.
     */
    static void collectPaymentAnswers(JobServer server) {
        server.admin();
        server.on("GET rest/societies/1/settings", SETTINGS);
        server.on("GET rest/societies/1/settings/bill", AccountsTest.BILL_SETTINGS);
        server.on("GET rest/societies/1/buildings", j("[{'id':3,'societyId':1,'name':'Tower A','shortName':'A','floors':10,'latitude':0,'longitude':0,'addedBy':1,'addedDate':1700000000000,'modifiedBy':1,'modifiedDate':1700000000000,'buildingNumber':1}]"));
        server.on("GET rest/societies/1/accounts/ledgers", AccountsTest.LEDGERS);
        server.on("GET rest/societies/1/tags", j("[{'id':5,'societyId':1,'tag':'Corner flats','addedOn':1700000000000,'addedBy':1}]"));
        server.on("GET rest/societies/1/payment/schedules", "[]");
        server.on("GET rest/societies/1/payment/import-config", "[]");
        server.on("GET rest/societies/1/apartments/tree", j("{'nodes':[],'apartments':[" + FLAT + "]}"));
        server.on("GET rest/societies/1/accounts/bank", "[]");
    }

    @Before
    public void setUp() {
        // Runs before every test, so each test only adds the answers specific to its own screens.
        collectPaymentAnswers(server);
    }

    /** Signs in and opens Collect Payment from the drawer, once its tabs are set. */
    static PaymentCollectionActivity openCollectPayment(AppDriver app) {
        app.signInToDashboard();
        PaymentCollectionActivity collect = (PaymentCollectionActivity) app.openDrawer(R.id.nav_collect_payment);
        ViewPager pager = collect.findViewById(R.id.container);
        // The drawer returns before the tab adapter is set, so callers could otherwise find no
        // pages.
        app.waitFor(() -> pager.getAdapter() != null);
        // Runs queued main-thread work so the tab fragments are attached before callers look up
        // their views.
        ShadowLooper.idleMainLooper();
        return collect;
    }

    /** Starts a schedule from the schedules tab, named, with an amount and the due date the picker offers, on its scheduling page. */
    private SocietyScheduleWizardActivity newScheduleWithItsDueDate() {
        // Answered before the wizard opens, next to the POST answer that saving returns.
        server.on("GET rest/societies/1/connections", "[]");
        server.on("POST rest/societies/1/payment/schedules", SCHEDULE);
        PaymentCollectionActivity collect = openCollectPayment(app);
        ((ViewPager) collect.findViewById(R.id.container)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        app.tap(R.id.add_schedule);
        SocietyScheduleWizardActivity wizard = (SocietyScheduleWizardActivity) app.follow();
        ViewPager pager = wizard.findViewById(R.id.container);
        // The name field is typed only once both the adapter and the wizard's settings exist.
        app.waitFor(() -> pager.getAdapter() != null && wizard.getSettings() != null);
        ShadowLooper.idleMainLooper();
        // Page 0 takes the name and page 1 the item amount. Each txtNext moves one page, leaving
        // the wizard on page 2, where startDate opens a date picker.
        app.type(R.id.schedule_name, "Maintenance 2026");
        app.tap(R.id.txtNext);
        app.type(R.id.amount, "2500");
        app.tap(R.id.txtNext);
        app.tap(R.id.startDate);
        // OK keeps the date the picker offers, so the due date is whatever it defaults to, not a
        // fixed value.
        app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        return wizard;
    }

    @Test
    public void scheduleIsSavedThroughTheWizard() {
        SocietyScheduleWizardActivity wizard = newScheduleWithItsDueDate();
        // Four taps from page 2: three page moves to page 5, then the last tap saves and finishes
        // the wizard.
        for (int page = 2; page < 6; page++)
            app.tap(R.id.txtNext);
        // The POST is read only after the wizard finishes, so the request has been recorded.
        app.waitFor(wizard::isFinishing);

        String body = server.sent("POST", "rest/societies/1/payment/schedules").get(0).getBody().readUtf8();
        // Matches raw JSON substrings, so a change in how a field is serialised, for example 2500
        // written as 2500.0, fails the check even when the value is right.
        assertTrue(body, body.contains("\"name\":\"Maintenance 2026\"") && body.contains("\"amount\":2500") && body.contains("\"ledgerId\":24"));
    }

    @Test
    public void aQuarterPickedForAQuarterlyScheduleMovesItsDueDateIntoThatQuarter() {
        SocietyScheduleWizardActivity wizard = newScheduleWithItsDueDate();
        Date picked = wizard.getBillSchedule().dueDate;

        app.tap(R.id.frequencyQuarterly);
        // Two quarters on, modulo 4, is never the picked quarter. For example, a picked quarter 1
        // gives 3 and quarter 3 gives 1, and the result always indexes the four buttons below.
        int other = (DateUtils2.quarterOfYear(picked) + 2) % 4;
        app.tap(new int[] {R.id.quarterOne, R.id.quarterTwo, R.id.quarterThree, R.id.quarterFour}[other]);
        for (int page = 2; page < 6; page++)
            app.tap(R.id.txtNext);
        app.waitFor(wizard::isFinishing);

        // The saved dueDate is read as epoch milliseconds.
        Date saved = new Date(app.sentJson(server, "POST", "rest/societies/1/payment/schedules", 1).get("dueDate").getAsLong());
        // Only the quarter moves. For example, the 2nd month of a quarter on day 15 must stay the
        // 2nd month of the new quarter on day 15.
        assertEquals(other, DateUtils2.quarterOfYear(saved));
        assertEquals(DateUtils2.monthInQuarter(picked), DateUtils2.monthInQuarter(saved));
        assertEquals(DateUtils2.dayOfMonth(picked), DateUtils2.dayOfMonth(saved));
    }

    /** Opens the schedule, answered as stored, from the schedules tab and its edit wizard, once its pages are set. */
    private SocietyScheduleWizardActivity editSchedule(String schedule) {
        // The given variant is the stored schedule, and the PUT echoes it back unchanged.
        server.on("GET rest/societies/1/payment/schedules", "[" + schedule + "]");
        server.on("GET rest/societies/1/payment/schedules/81/payments/pending", "[]");
        server.on("GET rest/societies/1/apartments", "[" + FLAT + "]");
        server.on("GET rest/societies/1/connections", "[]");
        server.on("PUT rest/societies/1/payment/schedules", schedule);
        PaymentCollectionActivity collect = openCollectPayment(app);
        ((ViewPager) collect.findViewById(R.id.container)).setCurrentItem(1);
        // The list loads asynchronously, so tapping waits for the schedule's name to appear.
        app.waitFor(() -> AppDriver.find(collect.getWindow().getDecorView(), "Maintenance 2026") != null);
        app.tapText(null, "Maintenance 2026");
        // The first follow lands on the schedule's view screen, whose menu holds action_edit; the
        // second follow is the wizard.
        app.follow();
        app.menu(R.id.action_edit);
        SocietyScheduleWizardActivity wizard = (SocietyScheduleWizardActivity) app.follow();
        ViewPager pager = wizard.findViewById(R.id.container);
        app.waitFor(() -> pager.getAdapter() != null && wizard.getSettings() != null);
        ShadowLooper.idleMainLooper();
        return wizard;
    }

    /** The view of the wizard's page of that type. */
    static android.view.View pageView(androidx.fragment.app.FragmentActivity wizard, Class<?> page) {
        for (androidx.fragment.app.Fragment fragment : wizard.getSupportFragmentManager().getFragments())
            if (page.isInstance(fragment))
                return fragment.getView();
        // Fails with a message naming the page that was expected to be shown.
        throw new AssertionError(page.getSimpleName() + " is shown");
    }

    /** Checks that the spinner shows the stored value's position, then picks another, as a user does. */
    static void pick(Spinner spinner, int shown, int picked) {
        // Asserting first makes a test fail when the stored value is not reflected, rather than
        // only checking the saved pick.
        assertEquals(shown, spinner.getSelectedItemPosition());
        spinner.setSelection(picked);
        // Idles the main looper so work posted by the selection runs before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** Checks the late payment, round off or maximum dialog's option and picks another, with OK. */
    static void pickInDialog(AppDriver app, int spinnerId, int shown, int picked) {
        pick(AppDriver.dialogView().findViewById(spinnerId), shown, picked);
        app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void scheduleSettingsShowTheirValuesAndSaveThePicks() {
        // Variant with rounding 4, visibility 2, maximum late payment 10 of type 2, and one
        // schedule-level DailyPercent rule with charges 2.
        SocietyScheduleWizardActivity wizard = editSchedule(SCHEDULE.replace(j("'rounding':0"), j("'rounding':4")).replace(j("'visibility':0"), j("'visibility':2"))
                .replace(j("'maxLatePayment':0,'maxLatePaymentType':0"), j("'maxLatePayment':10,'maxLatePaymentType':2"))
                .replace(j("'latePayments':[]"), j("'latePayments':[{'id':0,'rule':'DailyPercent','charges':2,'monthOffset':0,'dayOffset':0}]")));
        // Three Next taps from page 0 reach page 3, the late payment page.
        for (int page = 0; page < 3; page++)
            app.tap(R.id.txtNext);
        app.tapRow((android.widget.ListView) pageView(wizard, SocietyScheduleWizardActivity.LatePaymentFragment.class).findViewById(android.R.id.list), 0);
        // Row 0 is the single stored rule. The asserts show position 3 for DailyPercent, and
        // picking 5 is saved as MonthlyPercent below.
        pickInDialog(app, R.id.latePaymentOption, 3, 5);
        app.tap(R.id.txtNext);
        // Visibility's position equals its value: stored 2 is shown at 2, and picking 1 saves 1.
        pick(pageView(wizard, SocietyScheduleWizardActivity.AdvanceFragment.class).findViewById(android.R.id.list), 2, 1);
        app.tap(R.id.roundOffText);
        // Rounding's position is not its value: stored 4 is shown at position 1, and picking 0
        // saves 3.
        pickInDialog(app, R.id.spinner1, 1, 0);
        app.tap(R.id.maxLatePaymentText);
        // Maximum late payment type shows at its value minus one: stored 2 at position 1, and
        // picking 0 saves 1.
        pickInDialog(app, R.id.latePaymentOption, 1, 0);
        // Page 4 to 5, then save.
        app.tap(R.id.txtNext);
        app.tap(R.id.txtNext);
        app.waitFor(wizard::isFinishing);

        com.google.gson.JsonObject body = app.sentJson(server, "PUT", "rest/societies/1/payment/schedules", 1);
        assertEquals(body.toString(), 1, body.get("visibility").getAsInt());
        assertEquals(3, body.get("rounding").getAsInt());
        assertEquals(1, body.get("maxLatePaymentType").getAsInt());
        assertEquals("MonthlyPercent", body.getAsJsonArray("latePayments").get(0).getAsJsonObject().get("rule").getAsString());
    }

    @Test
    public void billItemsLatePaymentShowsItsRuleAndSavesThePick() {
        // Anchoring on 'groupId' changes only the item's fields. The schedule-level late fields
        // come in the other order and are followed by maxLatePayment, so they are left alone.
        SocietyScheduleWizardActivity wizard = editSchedule(SCHEDULE.replace(j("'latePaymentCharges':0,'latePaymentRule':'None','groupId'"),
                j("'latePaymentCharges':3,'latePaymentRule':'MonthlyPercent','groupId'")));
        // One Next reaches page 1, where the item's late payment is edited.
        app.tap(R.id.txtNext);
        app.tap(R.id.latePaymentText);
        // Stored MonthlyPercent is shown at position 5, and picking 2 is saved as DailyFixed. The
        // charges of 3 are kept unchanged.
        pickInDialog(app, R.id.latePaymentOption, 5, 2);
        // Five taps from page 1: four page moves and the save.
        for (int page = 1; page < 6; page++)
            app.tap(R.id.txtNext);
        app.waitFor(wizard::isFinishing);

        com.google.gson.JsonObject item = app.sentJson(server, "PUT", "rest/societies/1/payment/schedules", 1).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(item.toString(), "DailyFixed", item.get("latePaymentRule").getAsString());
        assertEquals(3, item.get("latePaymentCharges").getAsInt());
    }

    @Test
    public void scheduleOpensWithItsFlatsBills() {
        server.on("GET rest/societies/1/payment/schedules", "[" + SCHEDULE + "]");
        // Both the pending list and the schedule's payments carry bill 101 for flat 11, which is
        // why one status row is expected.
        server.on("GET rest/societies/1/payment/schedules/81/payments/pending", j("[" + bill(101, "INV0011", 2500, 0) + "]"));
        server.on("GET rest/societies/1/apartments", "[" + FLAT + "]");
        server.on("GET rest/societies/1/payment/schedules/81/payments", j("{'payments':[" + bill(101, "INV0011", 2500, 0) + "]}"));
        PaymentCollectionActivity collect = openCollectPayment(app);
        ((ViewPager) collect.findViewById(R.id.container)).setCurrentItem(1);
        app.waitFor(() -> AppDriver.find(collect.getWindow().getDecorView(), "Maintenance 2026") != null);
        app.tapText(null, "Maintenance 2026");
        // Unlike editSchedule, this test stays on the view screen instead of opening the edit
        // menu.
        ViewPaymentScheduleActivity schedule = (ViewPaymentScheduleActivity) app.follow();
        app.waitFor(() -> AppDriver.find(schedule.getWindow().getDecorView(), "A-101") != null);

        assertNotNull(AppDriver.find(schedule.getWindow().getDecorView(), "A-101"));
        assertEquals(1, ((android.widget.ListView) schedule.findViewById(R.id.statusList)).getAdapter().getCount());
    }

    @Test
    public void billSettingsAreSaved() {
        server.on("PUT rest/societies/1/settings/bill", AccountsTest.BILL_SETTINGS);
        openCollectPayment(app);
        app.menu(R.id.action_settings);
        BillSettingsActivity settings = (BillSettingsActivity) app.follow();
        // Edits wait until invoicePrefix shows INV, so the form holds the stored settings before a
        // field is changed.
        app.waitFor(() -> "INV".contentEquals(((TextView) settings.findViewById(R.id.invoicePrefix)).getText()));

        app.type(R.id.lateItemName, "Late payment charges");
        app.menu(R.id.action_save);
        app.waitFor(settings::isFinishing);

        String body = server.sent("PUT", "rest/societies/1/settings/bill").get(0).getBody().readUtf8();
        // The body must carry the typed lateItemName and the unchanged stored prefix.
        assertTrue(body, body.contains("\"lateItemName\":\"Late payment charges\"") && body.contains("\"invoicePrefix\":\"INV\""));
    }

    @Test
    public void discountIsAddedWithTheTypePicked() {
        server.on("GET rest/societies/1/payment/discount", "[]");
        server.on("POST rest/societies/1/payment/discount", j("{'id':91,'societyId':1,'name':'Early payer','discType':1,'tagId':0,'targetName':'',"
                + "'discount':300,'addedOn':1765000000000,'addedBy':1,'disabled':false,'months':6,'days':0,'targetId':0,'targetCode':0,'amount':0,"
                + "'calculationType':1,'mode':0,'enableFlatStatus':false,'flatStatus':'SelfOccupied'}"));
        PaymentCollectionActivity collect = openCollectPayment(app);
        app.tapText(null, collect.getString(R.string.configure_discounts));
        app.follow();
        app.tap(R.id.fabAdd);
        DiscountActivity discount = (DiscountActivity) app.follow();

        Spinner type = discount.findViewById(R.id.discountType);
        // The type spinner offers six types. Months is never typed, yet the body must send 6 for
        // the type at position 1.
        assertEquals(6, type.getCount());
        type.setSelection(1);
        ShadowLooper.idleMainLooper();
        app.type(R.id.name, "Early payer");
        app.type(R.id.discount, "300");
        app.menu(R.id.action_save);
        app.waitFor(discount::isFinishing);

        String body = server.sent("POST", "rest/societies/1/payment/discount").get(0).getBody().readUtf8();
        assertTrue(body, body.contains("\"discType\":1") && body.contains("\"months\":6") && body.contains("\"name\":\"Early payer\""));
    }

    @Test
    public void billWithTwoItemsIsTotalledAndSaved() {
        // The POST answer is bill 101, and the screen then fetches bill 101 by the GET answered
        // next.
        server.on("POST rest/apartments/11/payments", j(bill(101, "INV0012", 1800, 0)));
        server.on("GET rest/apartments/11/payments/101", j("{'bill':" + bill(101, "INV0012", 1800, 0) + ",'refunds':[],'partial':[]}"));
        PaymentCollectionActivity collect = openCollectPayment(app);
        app.tapText(null, collect.getString(R.string.raise_bill));
        app.waitFor(() -> AppDriver.find(collect.findViewById(R.id.fragmentHost), "A-101") != null);
        app.tapText(collect.findViewById(R.id.fragmentHost), "A-101");
        SocietyBillActivity bill = (SocietyBillActivity) app.follow();
        // Reads the activity's private ledgers list by reflection and waits until it is loaded
        // before adding items.
        app.waitFor(() -> !org.robolectric.util.ReflectionHelpers.<java.util.List<?>>getField(bill, "ledgers").isEmpty());

        app.tap(R.id.billSave);
        // Saving a bill with no items must send no POST.
        assertTrue(server.sent("POST", "rest/apartments/11/payments").isEmpty());
        // Two items, 1500 + 300, added through the item dialog one at a time.
        for (String[] item : new String[][]{{"Maintenance", "1500"}, {"Water", "300"}}) {
            app.tap(R.id.billAddItem);
            android.view.View dialog = AppDriver.dialogView();
            ((TextView) dialog.findViewById(R.id.description)).setText(item[0]);
            ((TextView) dialog.findViewById(R.id.amount)).setText(item[1]);
            app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        }
        // 1800 is shown with a grouping separator, as 1,800.
        assertEquals("Total: 1,800", ((TextView) bill.findViewById(R.id.billTotal)).getText().toString());
        app.tap(R.id.billSave);
        // The GET of bill 101 follows the POST, so once it is seen the POST is recorded.
        app.waitFor(() -> !server.sent("GET", "rest/apartments/11/payments/101").isEmpty());

        String body = server.sent("POST", "rest/apartments/11/payments").get(0).getBody().readUtf8();
        assertTrue(body, body.contains("\"description\":\"Maintenance\"") && body.contains("\"description\":\"Water\"") && body.contains("\"amount\":300"));
    }

    @Test
    public void billsListIsFilteredByType() {
        server.on("GET rest/societies/1/apartments", "[" + FLAT + "]");
        // One bill with status 3, which bill() gives paidOn and paymentMode.
        server.on("GET rest/societies/1/payments/filter", j("[" + bill(101, "INV0011", 1500, 3) + "]"));
        PaymentCollectionActivity collect = openCollectPayment(app);
        app.tapText(null, collect.getString(R.string.filtered_bills));
        app.follow();
        // The screen's first filter request comes on opening, and picking Paid makes the second.
        app.waitFor(() -> server.sent("GET", "rest/societies/1/payments/filter").size() == 1);

        app.tap(R.id.typeText);
        app.tapText(AppDriver.dialogView(), "Paid");
        app.waitFor(() -> server.sent("GET", "rest/societies/1/payments/filter").size() == 2);

        // The first request asks for recent bills, and the second carries type=paid.
        assertEquals("true", server.sent("GET", "rest/societies/1/payments/filter").get(0).getRequestUrl().queryParameter("recent"));
        assertEquals("paid", server.sent("GET", "rest/societies/1/payments/filter").get(1).getRequestUrl().queryParameter("type"));
    }

    @Test
    public void pendingFlatOpensItsGroupPayment() {
        // One pending flat with two bills, payable 3000.
        server.on("GET rest/societies/1/payments/pending/summary", j("[{'apartment':" + FLAT + ",'total':3000,'advances':0,'payable':3000,'billCount':2,'lastBillId':102}]"));
        server.on("GET rest/apartments/11/payments/summary", j("{'history':[],'remainingAdvances':[],'totalDues':3000,'adjustableAdvances':0,"
                + "'pending':[" + bill(101, "INV0011", 1500, 0) + "," + bill(102, "INV0012", 1500, 0) + "],'discounts':[],'advances':[]}"));
        PaymentCollectionActivity collect = openCollectPayment(app);
        app.tapText(null, collect.getString(R.string.pending_payments));
        app.follow();
        // app.current is the pending list that the last follow opened.
        app.waitFor(() -> AppDriver.find(app.current.getWindow().getDecorView(), "A-101") != null);
        app.tapText(null, "A-101");
        GroupPaymentActivity group = (GroupPaymentActivity) app.follow();
        app.waitFor(() -> ((TextView) group.findViewById(R.id.groupTotal)).getText().length() > 0);

        // 1500 + 1500 from the two pending bills in the flat's summary, shown as 3,000.
        assertEquals("Total: 3,000", ((TextView) group.findViewById(R.id.groupTotal)).getText().toString());
        assertNotNull(AppDriver.find(app.current.getWindow().getDecorView(), "Pending bills to pay together"));
    }
}

/*
 * Robolectric tests that drive the payment screens through AppDriver against a JobServer that
 * plays back scripted answers, then check the requests the server recorded. Each test registers
 * its answers with server.on before the screen that reads them opens. It then taps through
 * activities, takes over each newly started one with app.follow, and waits on conditions rather
 * than fixed delays. The tests cover a resident's dues, paying a bill on the online gateway page,
 * accepting a payment at the desk across payment modes, editing an import source's settings, and
 * importing a payment file and opening its run.
 */
package com.branenex.app;

import static com.branenex.app.AccountsTest.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;

import app.api.RequestCodes;

/** Payments: one collected at the society's desk, a payment file imported, and a resident's dues paid online. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * A payments summary for flat 11 with one pending bill (id 101, invoice INV0011, 1500) and
     * totalDues of 1500, which the bills screen shows as 1,500.
     */
    static final String SUMMARY = j("{'history':[],'remainingAdvances':[],'totalDues':1500,'adjustableAdvances':0,'pending':["
            + BillingTest.bill(101, "INV0011", 1500, 0) + "],'discounts':[],'advances':[]}");
    /**
     * As a JUnit rule the server is started and stopped around each test, so answers and recorded
     * requests never carry over between tests.
     */
    @Rule
    public final JobServer server = new JobServer();
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh driver.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Runs before every test, so the shared collection answers are registered even for tests
        // that never open the collection screen.
        BillingTest.collectPaymentAnswers(server);
    }

    /**
     * Signs in as a resident and opens My Bills for flat 11. It returns only once the summary has
     * loaded, which it detects by the pending total reading 1,500.
     */
    private void openMyBills() {
        // The flat list and summary are registered before sign-in, because the dashboard and bills
        // screen may request them as soon as they open.
        server.dashboard("Resident", "");
        server.on("GET rest/societies/1/members/1/apartments", "[" + BillingTest.FLAT + "]");
        server.on("GET rest/apartments/11/payments/summary", SUMMARY);
        MainActivity main = app.signInToDashboard();
        // The bills entry may appear only after the dashboard has loaded, so the test waits until
        // it both exists and is shown before tapping it.
        app.waitFor(() -> main.findViewById(R.id.bills) != null && main.findViewById(R.id.bills).isShown());
        app.tap(R.id.bills);
        MyBillsActivity bills = (MyBillsActivity) app.follow();
        // The summary's 1500 appears with a thousands separator, so the wait looks for "1,500" and
        // not "1500".
        app.waitFor(() -> ((TextView) bills.findViewById(R.id.totalPending)).getText().toString().contains("1,500"));
    }

    @Test
    public void residentSeesTheFlatsDues() {
        openMyBills();

        // The pending total uses the total_due_with_arg string filled with the formatted sum, and
        // the dues count is 1 for the single pending bill.
        assertEquals(app.current.getString(R.string.total_due_with_arg, "1,500"), ((TextView) app.current.findViewById(R.id.totalPending)).getText().toString());
        assertEquals("1", ((TextView) app.current.findViewById(R.id.duesCount)).getText().toString());
    }

    @Test
    public void onlinePaymentReturnClosesTheGatewayPageWithItsResult() throws IOException {
        // Bill 101 gets separate answers under apartment 0 and apartment 11. The flat 11 read,
        // which follows the gateway's return, carries 3 as the bill's last field, while the
        // apartment 0 read and the PUT answer carry 0.
        server.on("GET rest/apartments/0/payments/101", j("{'bill':" + BillingTest.bill(101, "INV0011", 1500, 0) + ",'refunds':[],'partial':[]}"));
        server.on("GET rest/apartments/11/payments/101", j("{'bill':" + BillingTest.bill(101, "INV0011", 1500, 3) + ",'refunds':[],'partial':[]}"));
        server.on("PUT rest/apartments/11/payments/101", j(BillingTest.bill(101, "INV0011", 1500, 0)));
        openMyBills();
        app.tap(R.id.payTotal);
        SocietyBillActivity bill = (SocietyBillActivity) app.follow();
        app.waitFor(() -> ((TextView) bill.findViewById(R.id.billHeader)).getText().toString().contains("INV0011"));
        app.tap(R.id.billPay);
        app.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        app.tapText(AppDriver.dialogView(), "Pay online");
        // peek, not get, keeps the started intent queued for app.follow, and the captured intent
        // is what receiveResult later needs to match the request.
        Intent started = Shadows.shadowOf(bill).peekNextStartedActivityForResult().intent;
        MobikwikPaymentActivity gateway = (MobikwikPaymentActivity) app.follow();
        WebView page = gateway.findViewById(R.id.webView);
        // The gateway page must load the online pay path for flat 11's bill 101, with
        // client=mobile and societyId=1. The loaded URL doubles as the failure message.
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl(), Shadows.shadowOf(page).getLastLoadedUrl().endsWith("/rest/apartments/11/payments/101/pay/online/mobikwik?client=mobile&societyId=1"));

        // Stands in for the gateway sending the page back to the app's dashboard address with
        // amount=1500; the page's WebViewClient intercepts that load.
        WebResourceResponse done = Shadows.shadowOf(page).getWebViewClient().shouldInterceptRequest(page, "http://127.0.0.1/#/dashboard/?amount=1500");
        // Runs whatever the interception posted to the main thread, such as finishing the gateway
        // screen, before the checks below.
        ShadowLooper.idleMainLooper();

        // The intercepted load is answered with an HTML page of the app's own, not left for the
        // network.
        assertTrue(new String(done.getData().readAllBytes()).contains("</html>"));
        assertTrue(gateway.isFinishing());
        // The gateway reports its outcome with the result code RequestCodes.requestFile.
        assertEquals(RequestCodes.requestFile, Shadows.shadowOf(gateway).getResultCode());
        // Robolectric does not carry one activity's result to another, so the gateway's code and
        // data are handed to the bill screen with the intent captured earlier.
        Shadows.shadowOf(bill).receiveResult(started, Shadows.shadowOf(gateway).getResultCode(), Shadows.shadowOf(gateway).getResultIntent());
        // After the result arrives the bill screen reads the bill again, and its header must then
        // show the paid status string.
        app.waitFor(() -> ((TextView) bill.findViewById(R.id.billHeader)).getText().toString().contains(bill.getString(R.string.status_paid)));
        assertTrue(((TextView) bill.findViewById(R.id.billHeader)).getText().toString().contains(bill.getString(R.string.status_paid)));
    }

    @Test
    public void paymentIsAcceptedForAFlat() {
        // The payable answer has both pending and totalPending at 1500, so the dialog's amount
        // field fills with that sum.
        server.on("GET rest/apartments/11/payments/payable/v2", j("{'pending':1500,'advance':0,'latePayment':0,'advancePerInstance':0,'advanceNoDisc':0,"
                + "'pendingNoDisc':1500,'latePaymentNoDisc':0,'paidTill':1767225600000,'lastPaidUpTo':1764547200000,'totalPending':1500}"));
        // Flat 11 has a single member, whose name must fill the paid-by field of the accept
        // dialog.
        server.on("GET rest/apartments/11/members", j("[{'userInfo':{'id':1,'merchantId':0,'loginId':'9800000001','email':'asha@example.org','dialCode':91,"
                + "'mobile':'9800000001','name':'Asha Rao','enabled':true,'mobileVerified':true,'emailVerified':false,'registered':true,'hideContact':false,"
                + "'addedOn':1700000000000,'registeredOn':1700000000000,'modifiedOn':1700000000000,'addedBySociety':1,'photo':0,'gender':2},"
                + "'memberInfo':{'userId':1,'apartmentId':11,'memberType':'Owner','addedBy':1,'addedDate':1700000000000,'subType':0,'trackExitBy':[],"
                + "'trackExitOf':[],'visitorOrder':0,'forVisitor':true,'forInvoice':true,'joinedOn':1700000000000}}]"));
        // The answer to the payment post, and the bill read that the bill screen makes once it
        // opens after the payment.
        server.on("POST rest/apartments/11/payments/received", j(BillingTest.bill(101, "INV0011", 1500, 3)));
        server.on("GET rest/apartments/11/payments/101", j("{'bill':" + BillingTest.bill(101, "INV0011", 1500, 3) + ",'refunds':[],'partial':[]}"));
        PaymentCollectionActivity collect = BillingTest.openCollectPayment(app);
        // The accept payment tab lists flats; the wait makes sure row A-101 exists before it is
        // tapped, and tapping it opens the accept dialog.
        app.tapText(null, collect.getString(R.string.accept_payment));
        app.waitFor(() -> AppDriver.find(collect.findViewById(R.id.fragmentHost), "A-101") != null);
        app.tapText(collect.findViewById(R.id.fragmentHost), "A-101");
        android.view.View dialog = AppDriver.dialogView();
        TextView amount = dialog.findViewById(android.R.id.text1);
        // Both fields must be filled before any choice is made, which shows that the payable and
        // members answers have been applied.
        app.waitFor(() -> amount.getText().length() > 0 && "Asha Rao".contentEquals(((TextView) dialog.findViewById(R.id.paidBy)).getText()));
        // Kept so later dialogs, such as the ledger picker, can be told apart from it and so its
        // OK button can be pressed directly.
        android.app.Dialog accept = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // past the dialog's first 500 ms, as a user is

        // Cheque loads the society's bank account; Ledger with its picker cancelled must not pay into that account's id.
        server.on("GET rest/societies/1/accounts/bank", j("[{'id':7,'societyId':1,'ledgerId':22,'bankName':'State Bank','accountNumber':'0001234567','accountType':0}]"));
        // Choosing Cheque shows the society bank field and loads bank account 7, so the account's
        // id is set when the mode changes to Ledger.
        dialog.findViewById(R.id.paymentMode).performClick();
        app.tapRow(AppDriver.dialogView(), R.id.select_dialog_listview, "Cheque");
        app.waitFor(() -> dialog.findViewById(R.id.societyBank).isShown());
        // Switching to Ledger opens a ledger picker, and cancelling it leaves no ledger chosen.
        dialog.findViewById(R.id.paymentMode).performClick();
        app.tapRow(AppDriver.dialogView(), R.id.select_dialog_listview, "Ledger");
        ((androidx.fragment.app.DialogFragment) collect.getSupportFragmentManager().findFragmentByTag("ledgerPicker")).getDialog().cancel();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) accept).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until either the ledger picker comes back or a payment post goes out. That lets
        // the assertion below fail at once on a post instead of timing out.
        app.waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() != accept // the ledger picker again
                || !server.sent("POST", "rest/apartments/11/payments/received").isEmpty());
        // Confirming Ledger with no ledger picked must not post, even though a bank account id was
        // loaded under Cheque.
        assertEquals("no payment sent without a ledger", 0, server.sent("POST", "rest/apartments/11/payments/received").size());
        // Closes the reopened picker so the mode spinner can be used again, then switches to Cash.
        ShadowDialog.getLatestDialog().cancel();
        dialog.findViewById(R.id.paymentMode).performClick();
        app.tapRow(AppDriver.dialogView(), R.id.select_dialog_listview, "Cash");

        ((androidx.appcompat.app.AlertDialog) accept).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A successful post leads the collection screen to start another activity, which is the
        // signal the payment went through.
        app.waitFor(() -> Shadows.shadowOf(collect).peekNextStartedActivity() != null);

        String body = server.sent("POST", "rest/apartments/11/payments/received").get(0).getBody().readUtf8();
        // The body must carry the 1500 amount, the member's name as memberName and the Cash mode.
        // The full body is the failure message.
        assertTrue(body, body.contains("\"amount\":1500") && body.contains("\"memberName\":\"Asha Rao\"") && body.contains("\"paymentMode\":\"Cash\""));
        // After the payment the next screen is the bill screen.
        assertTrue(app.follow() instanceof SocietyBillActivity);
    }

    /**
     * An import source (config 6) with its options off or at zero and one item on ledger 24. Tests
     * change fields with String.replace, so each target must match this text exactly, single
     * quotes included; a target that finds nothing leaves the config unchanged without any error.
     */
    static final String CONFIG = "{'id':6,'societyId':1,'name':'Water charges','addedOn':1760000000000,'modifiedOn':1760000000000,'addedBy':1,'ownerViewTagId':0,"
            + "'tenantViewTagId':0,'graceDays':0,'latePayments':[],'latePaymentRule':'None','latePaymentCharges':0,'maxLatePayment':0,"
            + "'maxLatePaymentType':0,'allowAdvance':true,'hasLatePayment':false,'onlinePayment':true,'deleted':false,'rounding':0,'scale':0,"
            + "'details':'','visibility':0,'items':[{'id':1,'configId':6,'name':'Water','type':0,'groupId':0,'amount':0,'ledgerId':24,"
            + "'latePaymentRule':'None','latePaymentCharges':0,'useHighestRange':false,'applyGST':false,'sgstCharges':0,'cgstCharges':0,'conditions':[]}]}";

    @Test
    public void importSourceSettingsShowTheirValuesAndSaveThePicks() {
        // Sets visibility 2, rounding 1, max late payment 250 of type 1, one MonthlyFixed late
        // charge of 50, and an item rule of OncePercent at 4, so every value the wizard saves
        // differs from what was loaded.
        String config = j(CONFIG.replace("'visibility':0", "'visibility':2").replace("'rounding':0", "'rounding':1")
                .replace("'maxLatePayment':0,'maxLatePaymentType':0", "'maxLatePayment':250,'maxLatePaymentType':1")
                .replace("'latePayments':[]", "'latePayments':[{'id':0,'rule':'MonthlyFixed','charges':50,'monthOffset':0,'dayOffset':0}]")
                .replace("'latePaymentRule':'None','latePaymentCharges':0,'useHighestRange'", "'latePaymentRule':'OncePercent','latePaymentCharges':4,'useHighestRange'"));
        // The source list, an empty import history, and the save answer, which echoes the config.
        server.on("GET rest/societies/1/payment/import-config", "[" + config + "]");
        server.on("GET rest/societies/1/payment/import-config/6/imports", "[]");
        server.on("PUT rest/societies/1/payment/import-config", config);
        PaymentCollectionActivity collect = BillingTest.openCollectPayment(app);
        ((androidx.viewpager.widget.ViewPager) collect.findViewById(R.id.container)).setCurrentItem(2);
        app.waitFor(() -> AppDriver.find(collect.getWindow().getDecorView(), "Water charges") != null);
        app.tapText(null, "Water charges");
        // The source screen opens first, and its edit action then opens the wizard.
        app.follow();
        app.menu(R.id.action_edit);
        ImportSourceWizardActivity wizard = (ImportSourceWizardActivity) app.follow();
        androidx.viewpager.widget.ViewPager pager = wizard.findViewById(R.id.container);
        // Pages exist only once the adapter is set, and idling lets their fragments lay out before
        // Next is tapped.
        app.waitFor(() -> pager.getAdapter() != null);
        ShadowLooper.idleMainLooper();

        app.tap(R.id.txtNext);
        // The wizard starts with late payment on for this config, so the following pages are the
        // late payment ones.
        assertTrue(((android.widget.CompoundButton) wizard.findViewById(R.id.latePayment)).isChecked());
        app.tap(R.id.latePaymentText);
        BillingTest.pickInDialog(app, R.id.latePaymentOption, 1, 5);
        app.tap(R.id.txtNext);
        app.tapRow((android.widget.ListView) BillingTest.pageView(wizard, ImportSourceWizardActivity.LatePaymentFragment.class).findViewById(android.R.id.list), 0);
        BillingTest.pickInDialog(app, R.id.latePaymentOption, 4, 0);
        app.tap(R.id.txtNext);
        BillingTest.pick(BillingTest.pageView(wizard, ImportSourceWizardActivity.AdvanceSettingsFragment.class).findViewById(android.R.id.list), 2, 1);
        app.tap(R.id.roundOffText);
        BillingTest.pickInDialog(app, R.id.spinner1, 2, 0);
        app.tap(R.id.maxLatePaymentText);
        BillingTest.pickInDialog(app, R.id.latePaymentOption, 0, 1);
        app.tap(R.id.txtNext);
        // Two more Next taps reach past the last page, which saves and finishes the wizard.
        app.tap(R.id.txtNext);
        app.waitFor(wizard::isFinishing);

        com.google.gson.JsonObject body = app.sentJson(server, "PUT", "rest/societies/1/payment/import-config", 1);
        // Each expected value differs from the loaded one (visibility 2 to 1, rounding 1 to 3, max
        // type 1 to 2, MonthlyFixed to OnceFixed, OncePercent to MonthlyPercent), so a save that
        // re-sent the loaded config would fail here.
        assertEquals(body.toString(), 1, body.get("visibility").getAsInt());
        assertEquals(3, body.get("rounding").getAsInt());
        assertEquals(2, body.get("maxLatePaymentType").getAsInt());
        assertEquals("OnceFixed", body.getAsJsonArray("latePayments").get(0).getAsJsonObject().get("rule").getAsString());
        assertEquals("MonthlyPercent", body.getAsJsonArray("items").get(0).getAsJsonObject().get("latePaymentRule").getAsString());
    }

    @Test
    public void paymentFileIsImportedAndItsRunOpened() throws IOException {
        // Import run 44 of config 6, made from water.csv with file id 77. The same JSON answers
        // both the imports list and the import post.
        String run = "{'id':44,'configId':6,'dueDate':1765584000000,'invoiceDate':1765000000000,'addedOn':1765000000000,'addedBy':1,"
                + "'startedOn':1765000000000,'endedOn':1765000060000,'fileName':'water.csv','fileId':77,'jobStatus':2,'message':'','paymentSettled':false,"
                + "'addedByName':'Asha Rao'}";
        server.on("GET rest/societies/1/payment/import-config", j("[" + CONFIG + "]"));
        server.on("GET rest/societies/1/payment/import-config/6/imports", j("[" + run + "]"));
        // The file cache answers 77 as the cache id, and the attachment upload answers id 78.
        server.on("GET rest/file/cache", "77");
        server.on("POST rest/file/cache/77/attachments", j("{'id':78,'idSuffix':0,'contentType':'text/csv','fileName':'water.csv','storagePath':'',"
                + "'addedDate':1765000000000,'addedBy':1}"));
        server.on("POST rest/societies/1/payment/import-config/6/imports", j(run));
        // The run's payments and the society's flats, which the run screen reads.
        server.on("GET rest/societies/1/payment/import-config/6/imports/44/payments", j("[" + BillingTest.bill(101, "INV0011", 1500, 0) + "]"));
        server.on("GET rest/societies/1/apartments", "[" + BillingTest.FLAT + "]");
        // Reading storage is granted up front, so the upload goes straight to the file picker.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        PaymentCollectionActivity collect = BillingTest.openCollectPayment(app);
        ((androidx.viewpager.widget.ViewPager) collect.findViewById(R.id.container)).setCurrentItem(2);
        app.waitFor(() -> AppDriver.find(collect.getWindow().getDecorView(), "Water charges") != null);
        app.tapText(null, "Water charges");
        ViewPaymentImportSourceActivity source = (ViewPaymentImportSourceActivity) app.follow();
        app.tap(R.id.uploadData);
        // get, not peek, takes the picker intent, since the test answers it itself instead of
        // opening the picker.
        Intent picker = Shadows.shadowOf(source).getNextStartedActivityForResult().intent;
        // Writes a two-line CSV into the cache directory and exposes it through the app's
        // FileProvider authority, the way a picker returns a content Uri.
        java.io.File file = new java.io.File(source.getCacheDir(), "water.csv");
        java.nio.file.Files.write(file.toPath(), "Flat,Units\nA-101,12\n".getBytes());
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(source, "com.gatewell.app.fileprovider", file);
        Shadows.shadowOf(source).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // A confirmation dialog appears after the file is picked, and the import is posted only
        // after its OK button.
        app.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        app.tapDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        app.waitFor(() -> !server.sent("POST", "rest/societies/1/payment/import-config/6/imports").isEmpty());

        String upload = server.sent("POST", "rest/file/cache/77/attachments").get(0).getBody().readUtf8();
        // The multipart upload must carry the file name and the file's row.
        assertTrue(upload, upload.contains("filename=\"water.csv\"") && upload.contains("A-101,12"));
        // The import refers to the file by the cache id 77 from GET rest/file/cache, not by the
        // attachment id 78.
        assertEquals("77", server.sent("POST", "rest/societies/1/payment/import-config/6/imports").get(0).getRequestUrl().queryParameter("fileCacheId"));
        // The new run appears in the source's list under its file name, and tapping it opens the
        // run screen.
        app.waitFor(() -> AppDriver.find(source.getWindow().getDecorView(), "water.csv") != null);
        app.tapText(null, "water.csv");
        ViewPaymentImportRunActivity runScreen = (ViewPaymentImportRunActivity) app.follow();

        // Registered after the run screen opens but before the chat is tapped. The 403 answer's
        // message text must reach the screen.
        server.on("GET rest/societies/1/apartments/11/chat", 403, j("{'code':403,'message':'Not a member of this flat'}"));
        android.widget.ListView payments = runScreen.findViewById(R.id.payments);
        app.waitFor(() -> payments.getAdapter().getCount() > 0);
        payments.getAdapter().getView(0, null, payments).findViewById(R.id.sendMessage).performClick(); // the row's chat
        // The server's message is shown on the run screen instead of a chat opening.
        app.waitFor(() -> AppDriver.find(runScreen.getWindow().getDecorView(), "Not a member of this flat") != null);
        assertNotNull(AppDriver.find(runScreen.getWindow().getDecorView(), "Not a member of this flat"));
    }
}

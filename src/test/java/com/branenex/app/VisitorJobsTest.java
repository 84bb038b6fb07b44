/*
 * Robolectric tests of visitor flows for the gatekeeper, the resident and the admin, run through
 * AppDriver against a scripted server. The server is subclassed so answers to the gate's quick
 * search wait on a latch until the test releases it, which keeps the in-progress state visible for
 * checking. setUp registers the flat and gatekeeper settings every test uses, and visitor() builds
 * visitor JSON around one start time captured when the class loads. The tests cover entry and
 * exit, searching the register, approval, invitations, OTP settings, camera capture through the
 * FileProvider, and a long press on a stored custom purpose.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import app.api.AppConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** Visitors: at the gate as the gatekeeper, and a resident's own visitors and settings. */
@RunWith(RobolectricTestRunner.class)
public class VisitorJobsTest {
    /**
     * Read once when the class loads, so every visitor built in a run shares one time base: entry
     * is 600000 ms (10 minutes) before it, and the exit answer uses it.
     */
    private static final long NOW = System.currentTimeMillis();
    /** Holds the gate's quick search answer until the test lets it go. */
    private final CountDownLatch searchAnswer = new CountDownLatch(1);
    @Rule
    public final JobServer server = new JobServer() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if (request.getPath().contains("/visitor/find/context/"))
                try {
                    searchAnswer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, so the dispatching thread
                    // can still see it.
                    Thread.currentThread().interrupt();
                }
            return super.dispatch(request);
        }

        @Override
        void stop() throws java.io.IOException {
            // Releases any search answer still waiting, so stopping the server does not sit behind
            // a blocked dispatch for up to 10 seconds.
            searchAnswer.countDown();
            super.stop();
        }
    };
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Flat A-101 (id 11) and approval-enabled gate settings for every test; some tests
        // register their own settings under the same path.
        server.on("rest/societies/1/apartments", "[{\"id\":11,\"societyId\":1,\"flatNo\":\"101\",\"shortName\":\"A-101\",\"buildingId\":5}]");
        server.on("rest/societies/1/gatekeepers/settings", "{\"societyId\":1,\"enableApproval\":true,\"gateKeepers\":[]}");
    }

    /**
     * exitTime is inserted as raw JSON, so "null" keeps the visitor inside and a number records
     * the exit. Each visitor is linked to flat 11, with one approver whose state is 0.
     */
    private static String visitor(long id, String exitTime) {
        return "{\"id\":" + id + ",\"societyId\":1,\"flatIds\":[11],\"name\":\"Ravi Kumar\",\"dialCode\":91,\"mobile\":\"9811111111\","
                + "\"entryTime\":" + (NOW - 600000) + ",\"exitTime\":" + exitTime + ",\"purpose\":\"Courier\",\"type\":3,\"addedByName\":\"Main gate\","
                + "\"approvers\":[{\"visitorId\":" + id + ",\"flatId\":11,\"flatNo\":\"A-101\",\"userId\":1,\"userName\":\"Asha Rao\",\"state\":0}]}";
    }

    @Test
    public void gatekeeperEntersAVisitorAndLetsHimOut() {
        // The only purpose, Courier, is what the first row of the save list picks.
        server.on("rest/visitor/purposes", "[{\"order\":1,\"name\":\"Courier\",\"serviceName\":\"Parcels\",\"vendorType\":0,\"serviceType\":3}]");
        server.on("POST rest/visitor", visitor(21, "null"));
        server.dashboard("GateKeeper", "");
        // Signs in as a gatekeeper and lands on the gate home.
        MainActivity home = app.signInToGateHome();

        app.tap(R.id.button_entry);
        VisitorActivity entry = (VisitorActivity) app.follow();
        app.type(R.id.name, "Ravi Kumar");
        // Saving first asks for a purpose, and row 0 of that list is Courier.
        app.menu(R.id.action_save);
        app.tapRow((ListView) entry.findViewById(android.R.id.list), 0);
        app.waitFor(() -> !server.sent("POST", "rest/visitor").isEmpty());
        String added = server.sent("POST", "rest/visitor").get(0).getBody().readUtf8();
        assertTrue(added, added.contains("\"name\":\"Ravi Kumar\"") && added.contains("\"purpose\":\"Courier\""));
        app.waitFor(entry::isFinishing);
        assertTrue(entry.isFinishing());

        server.on("GET rest/societies/1/visitor", "[" + visitor(21, "null") + "]");
        server.on("GET rest/visitor/21", visitor(21, "null"));
        server.on("PUT rest/visitor", visitor(21, String.valueOf(NOW)));
        // app.follow moved the driver to the entry screen, so it is pointed back at the gate home
        // to tap exit there.
        app.current = home;
        app.tap(R.id.button_exit);
        VisitorRegisterActivity register = (VisitorRegisterActivity) app.follow();
        // Row 1 is the first visitor; the register has one more row than it has visitors, as the
        // search test's four rows for three visitors show.
        app.tapRow((ListView) register.findViewById(R.id.visitorList), 1);
        VisitorActivity exit = (VisitorActivity) app.follow();
        app.waitFor(() -> exit.findViewById(R.id.doExit).isShown());
        app.tap(R.id.doExit);
        app.waitFor(() -> !server.sent("PUT", "rest/visitor").isEmpty());
        RecordedRequest sent = server.sent("PUT", "rest/visitor").get(0);
        String body = sent.getBody().readUtf8();
        // The exit is sent with updateEndTime=true and the visitor's exit time in the body.
        assertEquals("true", sent.getRequestUrl().queryParameter("updateEndTime"));
        assertTrue(body, body.contains("\"id\":21") && body.contains("\"exitTime\":"));
    }

    @Test
    public void theGateShowsProgressWhileAQuickSearchRuns() {
        // This answer is held by the server's latch until the test releases it.
        server.on("GET rest/societies/1/visitor/find/context/new", "{\"type\":0,\"visitor\":" + visitor(21, "null") + "}");
        server.dashboard("GateKeeper", "");
        MainActivity home = app.signInToGateHome();
        app.type(R.id.quickText, "9811111111");
        app.tap(R.id.quickSearch);
        View progress = home.findViewById(R.id.spinner1);

        // While the answer is held, the spinner must be a ProgressBar and shown.
        assertTrue("progress shown while the search runs", progress instanceof ProgressBar && progress.isShown());
        // Releases the held answer, after which the visitor screen opens and the spinner hides.
        searchAnswer.countDown();
        app.waitFor(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        assertFalse(progress.isShown());
        assertEquals(VisitorActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gatekeeperShortensASearchOfTheRegisterAndReadsTheInBadge() {
        // Three visitors still inside, named from visitor() by replacing the default name.
        server.on("GET rest/societies/1/visitor", "[" + visitor(23, "null").replace("Ravi Kumar", "Parcel courier") + ","
                + visitor(24, "null").replace("Ravi Kumar", "Kiran") + "," + visitor(25, "null").replace("Ravi Kumar", "Manoj") + "]");
        server.dashboard("GateKeeper", "");
        app.signInToGateHome();
        app.tap(R.id.button_exit);
        VisitorRegisterActivity register = (VisitorRegisterActivity) app.follow();
        ListView list = register.findViewById(R.id.visitorList);
        // Three visitors give four rows, one of which is not a visitor.
        app.waitFor(() -> list.getAdapter().getCount() == 4);
        TextView badge = list.getAdapter().getView(1, null, list).findViewById(R.id.status);
        // A visitor without an exit time shows the IN badge in white text.
        assertEquals("IN", badge.getText().toString());
        assertEquals(Color.WHITE, badge.getCurrentTextColor());

        SearchView search = register.findViewById(R.id.searchView);
        // Narrowing to "ra" and widening back to "r" checks that a shorter query filters the full
        // register again. With "Parcel courier" first, "r" matches it and the second name, "ra"
        // keeps only the second name, and "r" must bring "Parcel courier" back.
        String[] queries = {"r", "ra", "r"};
        List<String> shown = new ArrayList<>();
        for (String query : queries) {
            search.setQuery(query, false);
            List<String> names = new ArrayList<>();
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                Object item = list.getAdapter().getItem(row);
                // Rows without a visitor are skipped, so only names are compared.
                if (item instanceof VisitorListAdapter2.ListItem && ((VisitorListAdapter2.ListItem) item).visitor != null)
                    names.add(((VisitorListAdapter2.ListItem) item).visitor.name);
            }
            shown.add(query + ": " + String.join(", ", names));
        }
        assertEquals(Arrays.asList("r: Parcel courier, Kiran", "ra: Kiran", "r: Parcel courier, Kiran"), shown);
    }

    /** Signs in as a resident of flat A-101 in a society with the visitor feature. */
    private MainActivity signInAsResident() {
        // The features answer turns on visitors for society 1, so the resident's menu offers them.
        server.dashboard("Resident", "").features("\"societyId\":1,\"visitor\":true");
        return app.signInToDashboard();
    }

    @Test
    public void residentApprovesAVisitorWaitingAtTheGate() {
        // The search text must match visitor(22, ...)'s approvers exactly. The replacement leaves
        // no approvers and marks the visitor as waiting for approval by flat 11.
        String waiting = visitor(22, "null").replace("\"approvers\":[{\"visitorId\":22,\"flatId\":11,\"flatNo\":\"A-101\",\"userId\":1,\"userName\":\"Asha Rao\",\"state\":0}]",
                "\"approvers\":[],\"forApproval\":true,\"flatId\":11,\"flatNo\":\"A-101\",\"flatNos\":\"A-101\"");
        server.on("GET rest/users/0/societies/1/visitor", "[" + waiting + "]");
        server.on("GET rest/visitor/22", waiting);
        // The approve answer records an approver in state 1.
        server.on("GET rest/visitor/22/approve", waiting.replace("\"approvers\":[]", "\"approvers\":[{\"visitorId\":22,\"flatId\":11,\"userId\":1,\"state\":1}]"));
        signInAsResident();

        MyVisitorsActivity visitors = (MyVisitorsActivity) app.openDrawer(R.id.nav_res_visitors);
        app.tapRow((ListView) visitors.findViewById(R.id.visitorList), 1);
        ViewVisitorActivity view = (ViewVisitorActivity) app.follow();
        app.waitFor(() -> "Ravi Kumar".contentEquals(((android.widget.TextView) view.findViewById(android.R.id.text1)).getText()));
        app.tap(R.id.approve);
        app.waitFor(() -> !server.sent("GET", "rest/visitor/22/approve").isEmpty());

        RecordedRequest approval = server.sent("GET", "rest/visitor/22/approve").get(0);
        // The approval names flat 11 and state 1, and the view screen finishes afterwards.
        assertEquals("11", approval.getRequestUrl().queryParameter("flatId"));
        assertEquals("1", approval.getRequestUrl().queryParameter("state"));
        app.waitFor(view::isFinishing);
        assertTrue(view.isFinishing());
    }

    @Test
    public void residentInvitesAnExpectedVisitorForADate() {
        // Replaces setUp's settings with expected visitors enabled, which the add flow needs.
        server.on("rest/societies/1/gatekeepers/settings", "{\"societyId\":1,\"enableExpected\":true,\"gateKeepers\":[]}");
        server.on("GET rest/users/0/societies/1/visitor", "[]");
        server.on("GET rest/users/0/societies/1/visitor/expected", "[]");
        server.on("GET rest/users/0/apartments", "[{\"id\":11,\"societyId\":1,\"flatNo\":\"101\",\"shortName\":\"A-101\"}]");
        server.on("rest/visitor/purposes", "[{\"order\":1,\"name\":\"Guest\",\"serviceName\":\"Family or friend\",\"vendorType\":0,\"serviceType\":11}]");
        // The invite answer is a list holding the saved visitor, id 31, with its OTP.
        server.on("POST rest/visitor/expected", "[{\"id\":31,\"flatId\":11,\"flatShortName\":\"A-101\",\"name\":\"Meera Iyer\",\"purpose\":\"Guest\","
                + "\"societyId\":1,\"visitingTime\":" + NOW + ",\"visitorOtp\":\"482913\"}]");
        signInAsResident();

        MyVisitorsActivity visitors = (MyVisitorsActivity) app.openDrawer(R.id.nav_res_visitors);
        TabLayout tabs = visitors.findViewById(R.id.tabs);
        assertEquals("Expected", String.valueOf(tabs.getTabAt(1).getText()));
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        // Selecting tab 1 attaches the expected visitors fragment, which is then found among the
        // activity's fragments.
        MyVisitorsActivity.ExpectedVisitorsFragment expected = null;
        for (androidx.fragment.app.Fragment fragment : visitors.getSupportFragmentManager().getFragments())
            if (fragment instanceof MyVisitorsActivity.ExpectedVisitorsFragment)
                expected = (MyVisitorsActivity.ExpectedVisitorsFragment) fragment;
        android.view.View add = expected.getView().findViewById(R.id.fabAdd);
        // The button does nothing until the society's visitor settings have come.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Clicks and idles until a new dialog appears, since clicks before the settings arrive
        // open nothing.
        app.waitFor(() -> {
            add.performClick();
            ShadowLooper.idleMainLooper();
            return ShadowDialog.getLatestDialog() != before;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.manual).performClick();
        ExpectedVisitorActivity invite = (ExpectedVisitorActivity) app.follow();
        // Waits through the activity's private visitor field until its flat is 11, meaning the
        // flat list has loaded.
        app.waitFor(() -> org.robolectric.util.ReflectionHelpers.<com.branenex.model.ExpectedVisitor>getField(invite, "visitor").flatId == 11);
        app.type(R.id.name, "Meera Iyer");
        app.tap(R.id.visitingTime);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        app.menu(R.id.action_save);
        // Row 0 of the purpose list is Guest.
        app.tapRow((ListView) invite.findViewById(android.R.id.list), 0);
        app.waitFor(() -> !server.sent("POST", "rest/visitor/expected").isEmpty());

        String sent = server.sent("POST", "rest/visitor/expected").get(0).getBody().readUtf8();
        assertTrue(sent, sent.contains("\"name\":\"Meera Iyer\"") && sent.contains("\"purpose\":\"Guest\"") && sent.contains("\"flatId\":11")
                && sent.contains("\"visitingTime\":"));
    }

    @Test
    public void adminTurnsOnVisitorOtpInTheVisitorSettings() {
        // Loaded settings with a 30-day history limit, 12 expiry months and one gate.
        server.on("GET rest/societies/1/gatekeepers/settings", "{\"societyId\":1,\"enableApproval\":true,\"historyDayLimit\":30,\"expiryMonths\":12,"
                + "\"gateKeepers\":[{\"id\":4,\"societyId\":1,\"name\":\"Main gate\",\"loginId\":\"gate1\"}]}");
        server.on("PUT rest/societies/1/gatekeepers/settings", "{\"societyId\":1,\"enableOtp\":true,\"enableApproval\":true,\"historyDayLimit\":30,\"expiryMonths\":12}");
        server.admin();
        app.signInToDashboard();

        app.openDrawer(R.id.nav_visitor);
        app.menu(R.id.action_settings);
        VisitorSettingsActivity settings = (VisitorSettingsActivity) app.follow();
        // The maxCount spinner reaching position 6 shows the loaded settings have been applied.
        app.waitFor(() -> ((android.widget.Spinner) settings.findViewById(R.id.maxCount)).getSelectedItemPosition() == 6);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The OTP toggle saves at once.
        settings.findViewById(R.id.enableOtp).performClick();
        app.waitFor(() -> !server.sent("PUT", "rest/societies/1/gatekeepers/settings").isEmpty());

        String sent = server.sent("PUT", "rest/societies/1/gatekeepers/settings").get(0).getBody().readUtf8();
        // The save carries the loaded history limit and expiry along with the new flag.
        assertTrue(sent, sent.contains("\"enableOtp\":true") && sent.contains("\"historyDayLimit\":30") && sent.contains("\"expiryMonths\":12"));
    }

    @Test
    public void gatekeeperTakesAFacePictureThroughTheFileProvider() {
        MainActivity home = signInToGateHomeWithACamera();
        app.tap(R.id.button_face);

        // The camera intent must ask for the image to be written to a Uri under the app's
        // FileProvider authority.
        android.content.Intent capture = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals(AppConfig.fileProviderAuthority, output.getAuthority());
    }

    @Test
    public void aVisitorPhotoTheCameraWroteIsKeptWhenThePhoneTurns() throws Exception {
        MainActivity home = signInToGateHomeWithACamera();
        app.tap(R.id.button_entry);
        // Built with a controller so the test can recreate the screen later.
        org.robolectric.android.controller.ActivityController<VisitorActivity> entry = org.robolectric.Robolectric.buildActivity(VisitorActivity.class,
                org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup();
        app.current = entry.get();
        app.menu(R.id.action_photo);
        android.net.Uri output = org.robolectric.Shadows.shadowOf(entry.get()).getNextStartedActivity().getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera by writing through the content resolver to the Uri the app
        // supplied.
        try (java.io.OutputStream out = home.getContentResolver().openOutputStream(output)) {
            out.write("face".getBytes());
        }

        entry.recreate(); // the phone is turned as the camera hands the photo back

        // The same Uri must still hold the written bytes after the screen is recreated.
        try (java.io.InputStream in = home.getContentResolver().openInputStream(output)) {
            assertEquals("face", new String(in.readAllBytes()));
        }
    }

    @Test
    public void aLongPressOnACustomPurposeOpensItsOptionsAndLeavesThePickerOpen() {
        // A stored custom purpose, at purpose version 1; commit writes synchronously, so the app
        // sees it at start.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putInt("visiPurposeVer", 1).putString("visiPurposeNew", "[{\"name\":\"Plumber\",\"visitorType\":10}]").commit();
        // The server lists no purposes, so any Plumber row can only come from the stored one.
        server.on("rest/visitor/purposes", "[]");
        server.dashboard("GateKeeper", "");
        app.signInToGateHome();
        app.tap(R.id.button_entry);
        VisitorActivity entry = (VisitorActivity) app.follow();
        app.type(R.id.name, "Ravi Kumar");
        app.menu(R.id.action_save);
        ListView list = entry.findViewById(android.R.id.list);
        app.waitFor(() -> {
            // The list is laid out on each try, so the rows have positions for the touch below.
            AppDriver.layOut(list);
            return AppDriver.find(list, "Plumber") != null;
        });
        android.view.View row = AppDriver.row(list, "Plumber");
        // The touch lands at the row's center in list coordinates: a row at top 0 and 100 high
        // gives y = 50.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing past the tap timeout plus the long-press timeout fires the long press before
        // the finger lifts.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getTapTimeout() + android.view.ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        // The long press opens the entry's options, keeps the list shown and posts no visitor.
        assertTrue(app.visibleTexts(AppDriver.dialogView()).contains("Manage Custom Entry"));
        assertTrue(list.isShown());
        assertTrue(server.sent("POST", "rest/visitor").isEmpty());
    }

    /** Signs in to the gate home, as a gatekeeper with the camera permission and a camera app. */
    private MainActivity signInToGateHomeWithACamera() {
        server.dashboard("GateKeeper", "");
        // The camera permission is granted before sign-in, so capture starts without a prompt.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        MainActivity home = app.signInToGateHome();
        // The fake camera app is registered on the home activity's package manager, so the capture
        // intent resolves to it.
        org.robolectric.Shadows.shadowOf(home.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        return home;
    }
}

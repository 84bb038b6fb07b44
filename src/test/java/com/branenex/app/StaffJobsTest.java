/*
 * Tests society staff as an Admin against canned answers: adding a member, showing a stored
 * auto-ticket setting, the attendance of the last 30 days, and saving a work location picked on
 * the map. Every test starts from openStaff, which signs in and taps the staff box. setUp answers
 * the staff list with one member, id 71. drag feeds raw touch events to the map so that its centre
 * moves as it would under a finger.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.HttpUrl;

/** Society staff as an Admin: the staff list, a member's attendance, their work locations. */
@RunWith(RobolectricTestRunner.class)
public class StaffJobsTest {
    /**
     * Staff member 71; other answers are built from it by string replacement.
     */
    private static final String STAFF = "{\"id\":71,\"societyId\":1,\"name\":\"Ramesh Yadav\",\"dialCode\":91,\"mobile\":\"9822222222\",\"address\":\"Sector 4\","
            + "\"role\":\"Guard\",\"present\":true,\"addedOn\":1765600000000,\"modifiedOn\":1765600000000,\"categories\":[]}";
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        server.admin();
        server.on("GET rest/societies/1/staff", "[" + STAFF + "]");
    }

    private ManageStaffActivity openStaff() {
        app.signInToDashboard();
        // The staff box is awaited until it is shown, so the tap reaches a visible box.
        app.waitFor(() -> app.current.findViewById(R.id.staffIdBox) != null && app.current.findViewById(R.id.staffIdBox).isShown());
        app.tap(R.id.staffIdBox);
        return (ManageStaffActivity) app.follow();
    }

    @Test
    public void adminAddsAStaffMember() {
        // Replacing "71" changes only the id, since no other field of STAFF contains it.
        server.on("POST rest/societies/1/staff", STAFF.replace("71", "72").replace("Ramesh Yadav", "Sunita Devi"));
        openStaff();
        app.tap(R.id.fabAdd);
        StaffActivity staff = (StaffActivity) app.follow();
        app.type(R.id.name, "Sunita Devi");
        // The address is edited in a dialog: text1 receives the text and the positive button
        // applies it to the form.
        app.tap(R.id.address);
        ((EditText) AppDriver.dialogView().findViewById(android.R.id.text1)).setText("Sector 9");
        app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.menu(R.id.action_save);
        // The POST is awaited before its body is read; the screen finishes only after it is
        // answered.
        app.waitFor(() -> !server.sent("POST", "rest/societies/1/staff").isEmpty());

        String sent = server.sent("POST", "rest/societies/1/staff").get(0).getBody().readUtf8();
        assertTrue(sent, sent.contains("\"name\":\"Sunita Devi\"") && sent.contains("\"address\":\"Sector 9\"") && sent.contains("\"societyId\":1"));
        app.waitFor(staff::isFinishing);
        assertTrue(staff.isFinishing());
    }

    @Test
    public void anExistingStaffMemberShowsTheirAutoTicketSetting() {
        // The stored member has autoTicket true with ticketCategory 1; showing it must not save it
        // back, so no PUT may be sent.
        server.on("GET rest/societies/1/staff/71", STAFF.replace("\"categories\":[]", "\"categories\":[],\"ticketCategory\":1,\"autoTicket\":true"))
                .on("GET rest/societies/1/staff/71/flats", "[]");
        openStaff();
        app.tapRow(R.id.staffs, "Ramesh Yadav");
        StaffActivity staff = (StaffActivity) app.follow();
        app.waitFor(() -> "Ramesh Yadav".contentEquals(((TextView) staff.findViewById(R.id.name)).getText()));

        android.widget.CompoundButton autoTicket = staff.findViewById(R.id.switch2);
        assertTrue(autoTicket.isShown());
        assertTrue("the stored auto-ticket setting is shown", autoTicket.isChecked());
        assertTrue(server.sent("PUT", "rest/societies/1/staff").isEmpty());
    }

    @Test
    public void adminSeesAStaffMembersAttendanceOfTheLast30Days() {
        server.on("GET rest/staff/71/attendance/detailed", "{\"present\":1,\"absent\":29,\"violations\":0,\"attendance\":[{\"state\":1,\"day\":1765584000000,"
                + "\"entryTime\":1765600000000,\"exitTime\":1765630000000,\"entries\":[],\"violations\":[]}]}");
        ManageStaffActivity list = openStaff();
        ListView staffList = list.findViewById(R.id.staffs);
        // The count includes header and footer views, so the staff row exists only once the count
        // exceeds both.
        app.waitFor(() -> staffList.getAdapter() != null && staffList.getAdapter().getCount() > staffList.getHeaderViewsCount() + staffList.getFooterViewsCount());
        // A fresh row view from the adapter is clicked directly, without laying out the list.
        staffList.getAdapter().getView(0, null, staffList).findViewById(R.id.image1).performClick();
        StaffAttendanceActivity attendance = (StaffAttendanceActivity) app.follow();
        app.waitFor(() -> !server.sent("GET", "rest/staff/71/attendance/detailed").isEmpty());

        HttpUrl url = server.sent("GET", "rest/staff/71/attendance/detailed").get(0).getRequestUrl();
        // The window is read from the request: endUtc must be within a minute of now, and startUtc
        // 30 days earlier (2592000000 ms), give or take an hour.
        long start = Long.parseLong(url.queryParameter("startUtc")), end = Long.parseLong(url.queryParameter("endUtc"));
        assertTrue(Math.abs(System.currentTimeMillis() - end) < 60000);
        assertEquals(30 * 86400000L, end - start, 3600000);
        app.waitFor(() -> ((TextView) attendance.findViewById(android.R.id.text2)).length() > 0);
        // The summary comes from the answer's present 1 and absent 29.
        assertEquals("Present: 1\nAbsent: 29", ((TextView) attendance.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void adminPicksAWorkLocationOnTheMapAndSavesIt() {
        server.on("GET rest/societies/1/locations", "[]");
        server.on("POST rest/societies/1/locations", "{\"id\":81,\"societyId\":1,\"name\":\"Main gate\",\"latitude\":0,\"longitude\":-0.0013,\"maxDistance\":5}");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openStaff();
        app.menu(R.id.action_subscribe);
        app.follow();
        app.tap(R.id.fabAdd);
        WorkLocationActivity location = (WorkLocationActivity) app.follow();
        // Tapping the map preview opens the picker, and returnTo delivers its result back to the
        // location form.
        app.tap(R.id.mapView);
        LocationPickerActivity picker = (LocationPickerActivity) app.follow();
        View map = picker.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        drag(map, 60);
        app.menu(R.id.action_save);
        app.returnTo(location);
        app.type(android.R.id.text1, "Main gate");
        app.menu(R.id.action_save);
        app.waitFor(() -> !server.sent("POST", "rest/societies/1/locations").isEmpty());

        String sent = server.sent("POST", "rest/societies/1/locations").get(0).getBody().readUtf8();
        com.google.gson.JsonObject saved = com.google.gson.JsonParser.parseString(sent).getAsJsonObject();
        assertEquals("Main gate", saved.get("name").getAsString());
        assertEquals(0, saved.get("latitude").getAsDouble(), 1e-9);
        // A purely horizontal drag to the right must leave latitude at 0 and move longitude below
        // -0.0001; the sent body is checked, not the answer.
        assertTrue(sent, saved.get("longitude").getAsDouble() < -0.0001);
    }

    /** Drags the view's middle to the right by the pixels, as a finger does. */
    private static void drag(View view, float pixels) {
        // All events share one down time: two moves at half and full distance, 50 ms apart, then
        // the finger lifts at the end point.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x + pixels / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x + pixels, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, x + pixels, y, 0));
        // Runs what the map posted in reply to the gesture before the test saves.
        ShadowLooper.idleMainLooper();
    }
}

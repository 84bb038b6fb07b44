/*
 * Drives the admin's screen for a pending member request and a flat member's visitor-order spinner
 * against JobServer's canned answers. setUp registers an admin dashboard, flat 11 and one pending
 * ADD request with id 41. Each test signs in through AppDriver, taps through the screens and
 * asserts on the requests JobServer recorded. The visitor-order test reopens the member screen
 * through visitorOrder to check what the app shows after a reload.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Members of the society: the requests to add or remove one, as the action centre offers them. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    @Rule
    public final JobServer server = new JobServer();
    /**
     * AppDriver keeps the current activity in app.current. Tests reset it to walk back to an
     * earlier screen.
     */
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // The requests answer holds a single manageMember entry, id 41, which is the id the
        // approval screen's POST path carries. Flat 11 answers both the list and the single-flat
        // fetch.
        server.admin().on("GET rest/societies/1/apartments", "[" + BuildingsFlatsTest.FLAT + "]")
                .on("GET rest/societies/1/requests", "{\"include\":[1],\"manageMember\":[{\"id\":41,\"societyId\":1,\"apartmentId\":11,\"manageAction\":\"ADD\","
                        + "\"memberIdToManage\":7,\"memberNameToManage\":\"Ravi Kumar\",\"memberMobile\":\"9800000007\",\"apartmentMemberType\":\"Tenant\","
                        + "\"requestedOn\":1700000000000,\"requestedBy\":7,\"message\":\"Moved in last week\",\"requestedByName\":\"Ravi Kumar\",\"apartmentName\":\"A-101\"}]}")
                .on("GET rest/apartments/11", BuildingsFlatsTest.FLAT);
    }

    @Test
    public void adminApprovesAMemberRequest() {
        // Only this test registers the approval answer. In the rejection test the same POST would
        // get a 404, and that test asserts it is never sent at all.
        server.on("POST rest/societies/1/members/requests/41", "");
        app.signInToDashboard();
        app.tap(R.id.actions);
        app.tapRow(android.R.id.list, "Request to add a member");
        SocietyMemberApprovalActivity approval = app.followTo(SocietyMemberApprovalActivity.class);
        approval.findViewById(R.id.radioApproved).performClick();
        app.tap(R.id.finishApproval);
        // The POST's answer arrives asynchronously, and the screen finishes only after handling
        // it, so the assertions wait for that.
        app.waitFor(approval::isFinishing);

        // Checking for exactly one request also catches a double submission.
        assertEquals(1, server.sent("POST", "rest/societies/1/members/requests/41").size());
        assertTrue(approval.isFinishing());
    }

    @Test
    public void aRejectionWithoutAReasonSendsNothing() {
        app.signInToDashboard();
        app.tap(R.id.actions);
        app.tapRow(android.R.id.list, "Request to add a member");
        SocietyMemberApprovalActivity approval = app.followTo(SocietyMemberApprovalActivity.class);
        approval.findViewById(R.id.radioRejected).performClick();
        // Two spaces count as no reason, so the screen's check must trim the input.
        app.type(R.id.reject_comment, "  ");
        app.tap(R.id.finishApproval);

        // getError returns a CharSequence. String.valueOf turns a missing error into "null", which
        // then fails the comparison instead of throwing.
        assertEquals(approval.getString(R.string.reject_reason), String.valueOf(((EditText) approval.findViewById(R.id.reject_comment)).getError()));
        // Every recorded request is checked, whatever its method, so any call to the request path
        // fails this test.
        assertTrue(server.requests.stream().noneMatch(request -> request.getPath().contains("/members/requests/")));
        assertFalse(approval.isFinishing());
    }

    @Test
    public void flatMembersShowTheirVisitorOrderAndAChangeIsSavedAtOnce() {
        // The spinner shows visitorOrder plus one. This member's 2 appears as "3", the other
        // member's 0 as "1", and selecting position 3 sends 3 and shows "4".
        String asha = "{\"userInfo\":{\"id\":1,\"name\":\"Asha Rao\",\"dialCode\":91,\"mobile\":\"9800000001\",\"modifiedOn\":1700000000000},"
                + "\"memberInfo\":{\"userId\":1,\"apartmentId\":11,\"memberType\":\"Owner\",\"joinedOn\":1700000000000,\"visitorOrder\":2}}";
        String raviInfo = "{\"userId\":7,\"apartmentId\":11,\"memberType\":\"Tenant\",\"joinedOn\":1700000000000,\"visitorOrder\":0}";
        String ravi = "{\"userInfo\":" + VehiclesParkingTest.MEMBER_USER + ",\"memberInfo\":" + raviInfo + "}";
        server.on("GET rest/societies/1/apartments/directory", "[{\"apartment\":" + BuildingsFlatsTest.FLAT + ",\"members\":[]}]")
                .on("GET rest/apartments/11/summary", "{\"apartment\":" + BuildingsFlatsTest.FLAT + ",\"ownerCount\":1,\"tenantCount\":1,\"managerCount\":0,"
                        + "\"staffCount\":0,\"visitorCount\":0,\"vehicles\":0,\"documents\":0,\"parking\":\"\",\"isResident\":false,\"dues\":0}")
                .on("GET rest/apartments/11/attributes", "[]")
                .on("GET rest/apartments/11/members", "[" + asha + "," + ravi + "]")
                .on("PUT rest/apartments/11/members/7", raviInfo.replace("\"visitorOrder\":0", "\"visitorOrder\":3"));
        app.signInToDashboard();
        app.tap(R.id.flatBox);
        SocietyApartmentsActivity flats = app.followTo(SocietyApartmentsActivity.class);

        assertEquals("3", visitorOrder(flats, "Asha Rao").getSelectedItem());
        Spinner raviOrder = visitorOrder(flats, "Ravi Kumar");
        assertEquals("1", raviOrder.getSelectedItem());
        // visitorOrder reopens the screens, which fetch the members again. Without re-registering,
        // the reopened screen would still show order 0, as "1".
        server.on("GET rest/apartments/11/members", "[" + asha + "," + ravi.replace("\"visitorOrder\":0", "\"visitorOrder\":3") + "]");
        raviOrder.setSelection(3);
        // The count argument waits for the first such PUT. Selecting a spinner item alone triggers
        // it, with no save action.
        JsonObject sent = app.sentJson(server, "PUT", "rest/apartments/11/members/7", 1);

        assertEquals(3, sent.get("visitorOrder").getAsInt());
        assertEquals("4", visitorOrder(flats, "Ravi Kumar").getSelectedItem());
    }

    /** The visitor order shown on the member's screen, opened from the flat's members as a user does. */
    private Spinner visitorOrder(SocietyApartmentsActivity flats, String member) {
        // Each lookup starts again from the flat list, so the first and second calls both begin on
        // the same screen.
        app.current = flats;
        app.tapRow(R.id.apartments, "A-101");
        ViewFlatActivity flat = app.followTo(ViewFlatActivity.class);
        // The flat screen fills its number only after its GET returns. Tapping Members earlier
        // could act on an empty screen.
        app.waitFor(() -> "A-101".contentEquals(((TextView) flat.findViewById(R.id.flat_no)).getText()));
        app.tap(R.id.members);
        // The member list lives inside the flat screen's fragment host, so the row is searched for
        // within that view.
        app.tapRow(flat.findViewById(R.id.fragmentHost), android.R.id.list, member);
        return app.followTo(ApartmentMemberActivity.class).findViewById(R.id.visitorOrder);
    }
}

package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        server.admin().on("GET rest/societies/1/apartments", "[" + BuildingsFlatsTest.FLAT + "]")
                .on("GET rest/societies/1/requests", "{\"include\":[1],\"manageMember\":[{\"id\":41,\"societyId\":1,\"apartmentId\":11,\"manageAction\":\"ADD\","
                        + "\"memberIdToManage\":7,\"memberNameToManage\":\"Ravi Kumar\",\"memberMobile\":\"9800000007\",\"apartmentMemberType\":\"Tenant\","
                        + "\"requestedOn\":1700000000000,\"requestedBy\":7,\"message\":\"Moved in last week\",\"requestedByName\":\"Ravi Kumar\",\"apartmentName\":\"A-101\"}]}")
                .on("GET rest/apartments/11", BuildingsFlatsTest.FLAT);
    }

    @Test
    public void adminApprovesAMemberRequest() {
        server.on("POST rest/societies/1/members/requests/41", "");
        app.signInToDashboard();
        app.tap(R.id.actions);
        app.tapRow(android.R.id.list, "Request to add a member");
        SocietyMemberApprovalActivity approval = app.followTo(SocietyMemberApprovalActivity.class);
        approval.findViewById(R.id.radioApproved).performClick();
        app.tap(R.id.finishApproval);
        app.waitFor(approval::isFinishing);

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
        app.type(R.id.reject_comment, "  ");
        app.tap(R.id.finishApproval);

        assertEquals(approval.getString(R.string.reject_reason), String.valueOf(((EditText) approval.findViewById(R.id.reject_comment)).getError()));
        assertTrue(server.requests.stream().noneMatch(request -> request.getPath().contains("/members/requests/")));
        assertFalse(approval.isFinishing());
    }
}

/*
 * Exercises the dashboard's society flows against canned server answers: joining a flat when the
 * user has no society, switching societies through the picker, and a manager adding a referral
 * from the offer box. Each test registers its answers on the JobServer rule before signing in. It
 * then walks the screens through AppDriver, which follows each started activity, and finally
 * checks the recorded requests.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocietyDashboardTest {
    /**
     * Society id 2, reused as a search result, as a picker entry and as the society inside the
     * switched dashboard, so every path keys on id 2.
     */
    private static final String LAKE_VIEW = "{\"id\":2,\"uniqueName\":\"lakeview\",\"name\":\"Lake View Towers\",\"addressLine1\":\"4 Lake Road\",\"city\":\"Pune\",\"state\":\"MH\",\"pinCode\":\"411001\"}";
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Test
    public void aUserWithNoSocietyAsksToJoinOnesFlat() {
        // The dashboard answer for society 0 carries only userId and societyId; with it the main
        // screen shows the join_society button the test waits for.
        server.on("rest/societies/0/dashboard/mobile", "{\"userId\":1,\"societyId\":0}")
                .on("GET rest/societies", "[" + LAKE_VIEW + "]")
                .on("GET rest/societies/2/apartments/public", "[{\"id\":21,\"name\":\"B-202\"}]")
                .on("POST rest/societies/2/members/requests", "{\"id\":7,\"societyId\":2,\"apartmentId\":21,\"apartmentName\":\"B-202\"}");
        app.launch(MainActivity.class);
        app.signIn("9800000001", "secret");
        MainActivity main = app.followTo(MainActivity.class);
        app.waitFor(() -> main.findViewById(R.id.join_society) != null);

        app.tap(R.id.join_society);
        JoinSocietyActivity join = (JoinSocietyActivity) app.follow();
        app.type(R.id.search, "Lake");
        app.tap(R.id.searchButton);
        ListView societies = join.findViewById(R.id.societyList);
        // Row 0 is the only society answered, so its id 2 selects both the apartments URL and the
        // member-request URL.
        app.tapRow(societies, 0);
        ListView flats = join.findViewById(R.id.apartmentList);
        app.tapRow(flats, 1);
        app.waitFor(() -> join.findViewById(R.id.sendRequest) != null);
        app.tap(R.id.sendRequest);
        // Sending the request finishes the join screen, so waiting for that makes sure the POST
        // was recorded before it is read.
        app.waitFor(join::isFinishing);

        String request = server.sent("POST", "rest/societies/2/members/requests").get(0).getBody().readUtf8();
        // The body must carry the ids of the picked society (2) and flat (21), not their names.
        assertTrue(request, request.contains("\"societyId\":2") && request.contains("\"apartmentId\":21"));
        assertTrue(join.isFinishing());
    }

    @Test
    public void thePickerSwitchesToAnotherSociety() {
        // The user belongs to two societies; row 1 of the picker is society 2, whose dashboard
        // answer names it as the current society.
        server.on("GET rest/users/1/societies", "[{\"id\":1,\"uniqueName\":\"greenpark\",\"name\":\"Green Park Residency\",\"city\":\"Pune\"}," + LAKE_VIEW + "]")
                .on("rest/societies/2/dashboard/mobile", "{\"userId\":1,\"societyId\":2,\"flatId\":21,\"flatNo\":\"B-202\",\"saveSociety\":true,"
                        + "\"society\":" + LAKE_VIEW + ",\"permissions\":{\"memberType\":\"Resident\",\"permissions\":{\"societyId\":2,\"memberType\":\"Resident\"},\"features\":{}}}");
        MainActivity main = app.signInToDashboard();

        app.tap(android.R.id.text2);
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("societyPicker");
        ListView societies = picker.getDialog().findViewById(android.R.id.list);
        app.tapRow(societies, 1);
        TextView society = main.findViewById(android.R.id.text2);
        app.waitFor(() -> "Lake View Towers".contentEquals(society.getText()));

        assertEquals("Lake View Towers", society.getText().toString());
        // Exactly one dashboard load for society 2 shows that the switch fetches it only once.
        assertEquals(1, server.sent("GET", "rest/societies/2/dashboard/mobile").size());
    }

    @Test
    public void aManagerAddsAReferral() {
        // The scheme answer gives the title the referral screen shows and schemeId 3, which the
        // POST must echo.
        server.dashboard("Admin", "\"canRead\":true")
                .on("GET rest/societies/1/referral/scheme", "{\"id\":3,\"name\":\"Refer a society\",\"title\":\"One month free\",\"description\":\"For each society that joins\",\"allowedReferrals\":5,\"referrals\":[]}")
                .on("POST rest/societies/1/referral", "{\"id\":8,\"societyId\":1,\"schemeId\":3,\"addedBy\":1,\"addedByName\":\"Asha Rao\",\"referredSociety\":\"Lake View Towers\",\"referredName\":\"Ravi Kumar\","
                        + "\"referredEmail\":\"ravi@example.com\",\"referredDialCode\":91,\"referredMobile\":\"9800000002\",\"status\":0,\"addedOn\":1700000000000}");
        MainActivity main = app.signInToDashboard();
        app.waitFor(() -> main.findViewById(R.id.offerBox).isShown());

        app.tap(R.id.offerBox);
        SocietyReferralActivity referrals = (SocietyReferralActivity) app.follow();
        // The scheme's title in text1 shows the scheme has loaded; button1 then opens the referral
        // form and button2 submits it.
        app.waitFor(() -> "One month free".contentEquals(((TextView) referrals.findViewById(android.R.id.text1)).getText()));
        app.tap(android.R.id.button1);
        app.type(R.id.society, "Lake View Towers");
        app.type(R.id.name, "Ravi Kumar");
        app.type(R.id.email, "ravi@example.com");
        app.type(R.id.mobileNumberText, "9800000002");
        app.tap(android.R.id.button2);
        ListView list = referrals.findViewById(android.R.id.list);
        // The list starts from the scheme's empty referrals, so one row means the POST's answer
        // was added to it.
        app.waitFor(() -> list.getAdapter().getCount() == 1);

        String sent = server.sent("POST", "rest/societies/1/referral").get(0).getBody().readUtf8();
        assertTrue(sent, sent.contains("\"referredName\":\"Ravi Kumar\"") && sent.contains("\"referredMobile\":\"9800000002\"") && sent.contains("\"schemeId\":3"));
        assertEquals(1, list.getAdapter().getCount());
    }
}

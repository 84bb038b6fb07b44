/*
 * Drives the society directory screens: adding a vendor, opening a member's summary, and showing
 * and saving a vendor's TDS type. Each test signs in, opens the directory from the dashboard's
 * action view and moves through its tabs and rows with AppDriver, against routes registered on the
 * JobServer rule. openRavisScreen is static so other tests can open the same member screen with
 * their own summary figures. The vendors helper finds the vendors tab's fragment once its view
 * exists.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The society's directory: its members, vendors and emergency contacts. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Every test also gets the society's apartment list, which holds the one shared flat.
        server.admin().on("GET rest/societies/1/apartments", "[" + BuildingsFlatsTest.FLAT + "]");
    }

    @Test
    public void adminAddsAVendor() {
        server.on("GET rest/societies/1/vendors", "[]")
                .on("GET rest/societies/1/accounts/ledgers", "[]")
                .on("POST rest/societies/1/vendors", "{\"id\":8,\"societyId\":1,\"name\":\"Sparkle Cleaners\",\"dialCode1\":91,\"contact1\":\"9800000099\",\"addedBy\":1,\"addedOn\":1700000000000}");
        // The directory button is nested inside the dashboard's actionView, so it is looked up
        // there and clicked directly.
        app.signInToDashboard().findViewById(R.id.actionView).findViewById(R.id.directory).performClick();
        SocietyDirectoryActivity directory = app.followTo(SocietyDirectoryActivity.class);
        ((TabLayout) directory.findViewById(R.id.tabs)).getTabAt(1).select();
        app.waitFor(() -> vendors(directory) != null);
        vendors(directory).getView().findViewById(R.id.fabAdd).performClick();
        SocietyVendorActivity vendor = app.followTo(SocietyVendorActivity.class);
        app.type(R.id.name, "Sparkle Cleaners");
        app.menu(R.id.action_save);
        app.waitFor(vendor::isFinishing);

        assertTrue(server.sent("POST", "rest/societies/1/vendors").get(0).getBody().readUtf8().contains("\"name\":\"Sparkle Cleaners\""));
        assertTrue(vendor.isFinishing());
    }

    @Test
    public void adminOpensAMembersSummaryFromTheDirectory() {
        // The figures end with "defaulter":false, and firstVehicle is joined right after that
        // comma. This keeps the figures a list of JSON members with no leading or trailing comma.
        openRavisScreen(app, server, "\"flatCount\":1,\"vehicles\":1,\"ticketCount\":2,\"dues\":1500.00,\"defaulter\":false,"
                + "\"firstVehicle\":{\"id\":9,\"registrationNumber\":\"MH12AB1234\",\"type\":\"FourWheeler\",\"ownerId\":7}");
        app.waitFor(() -> app.visibleTexts().contains("MH12AB1234"));

        assertTrue(app.visibleTexts().toString(), app.visibleTexts().containsAll(java.util.Arrays.asList("Ravi Kumar", "A-101", "MH12AB1234")));
    }

    /**
     * Signs in and opens Ravi's (user 7, owner of A-101) screen from the members directory, as a user does, his summary
     * answered with those figures (JSON members: flatCount, vehicles, ticketCount, dues, ...) and A-101 his first flat.
     */
    static ViewSocietyMemberActivity openRavisScreen(AppDriver app, JobServer server, String summaryFigures) {
        String member = "{\"userInfo\":" + VehiclesParkingTest.MEMBER_USER + ",\"memberInfo\":{\"userId\":7,\"societyId\":1,\"memberType\":\"Resident\",\"role\":\"\",\"addedDate\":1690000000000}}";
        // The summary is put together as the member, then the figures, then "firstFlat", so
        // summaryFigures must be JSON members without braces and without outer commas.
        server.on("GET rest/societies/1/members/directory", "[{\"member\":" + member + ",\"apartments\":[{\"apartment\":" + BuildingsFlatsTest.FLAT + ",\"memberType\":\"Owner\"}]}]")
                .on("GET rest/societies/1/members/7/summary", "{\"member\":" + member + "," + summaryFigures + ",\"firstFlat\":" + BuildingsFlatsTest.FLAT + "}");
        app.signInToDashboard().findViewById(R.id.actionView).findViewById(R.id.directory).performClick();
        app.followTo(SocietyDirectoryActivity.class);
        app.tapRow(R.id.directory_list, "Ravi Kumar");
        return app.followTo(ViewSocietyMemberActivity.class);
    }

    @Test
    public void vendorsShowTheirTdsTypeAndSaveTheOnePicked() {
        // The placeholders are the id, name, last contact digit and tdsType. Aqua Plumbers has
        // tdsType 1 and Bright Electricals has 2. The PUT answer returns Bright Electricals with
        // tdsType 1.
        String vendor = "{\"id\":%d,\"societyId\":1,\"name\":\"%s\",\"dialCode1\":91,\"contact1\":\"980000005%d\",\"categories\":[],\"tdsType\":%d,\"payableId\":0}";
        server.on("GET rest/societies/1/vendors", "[" + String.format(vendor, 51, "Aqua Plumbers", 1, 1) + "," + String.format(vendor, 52, "Bright Electricals", 2, 2) + "]")
                .on("GET rest/societies/1/vendors/51", String.format(vendor, 51, "Aqua Plumbers", 1, 1))
                .on("GET rest/societies/1/vendors/52", String.format(vendor, 52, "Bright Electricals", 2, 2))
                .on("PUT rest/societies/1/vendors", String.format(vendor, 52, "Bright Electricals", 2, 1))
                .on("GET rest/societies/1/accounts/ledgers", "[]");
        app.signInToDashboard().findViewById(R.id.actionView).findViewById(R.id.directory).performClick();
        SocietyDirectoryActivity directory = app.followTo(SocietyDirectoryActivity.class);
        ((TabLayout) directory.findViewById(R.id.tabs)).getTabAt(1).select();
        app.waitFor(() -> vendors(directory) != null);
        // tdsType 1 shows as "Individual" and tdsType 2 as "Company".
        assertEquals("Individual", tdsTypeShown(directory, "Aqua Plumbers").getSelectedItem());
        // The first vendor screen is closed before the second is opened, and tdsTypeShown points
        // app.current back at the directory so the next row tap starts there.
        app.current.finish();
        android.widget.Spinner tds = tdsTypeShown(directory, "Bright Electricals");
        assertEquals("Company", tds.getSelectedItem());

        // Picking spinner position 1 must make the save send tdsType 1, which the PUT body check
        // confirms.
        tds.setSelection(1);
        app.menu(R.id.action_save);

        assertEquals(1, app.sentJson(server, "PUT", "rest/societies/1/vendors", 1).get("tdsType").getAsInt());
    }

    /** Opens the vendor from the directory's vendors, as a user does, and answers its TDS type spinner once the vendor is shown. */
    private android.widget.Spinner tdsTypeShown(SocietyDirectoryActivity directory, String name) {
        app.current = directory;
        app.tapRow(vendors(directory).getView(), R.id.directory_list, name);
        SocietyVendorActivity vendor = app.followTo(SocietyVendorActivity.class);
        // The vendor is loaded from its own GET route, so the spinner is read only once the name
        // field shows that vendor.
        app.waitFor(() -> name.contentEquals(((android.widget.TextView) vendor.findViewById(R.id.name)).getText()));
        android.widget.Spinner tds = vendor.findViewById(R.id.tdsType);
        assertTrue(tds.isShown());
        return tds;
    }

    /**
     * Returns null until a SocietyVendorDirectoryFragment has a view. Callers poll this through
     * waitFor before they use the view.
     */
    private static Fragment vendors(FragmentActivity directory) {
        for (Fragment fragment : directory.getSupportFragmentManager().getFragments())
            if (fragment instanceof SocietyVendorDirectoryFragment && fragment.getView() != null)
                return fragment;
        return null;
    }
}

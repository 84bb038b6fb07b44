/*
 * Tests the society's vehicles and parking slots as an Admin: listing, editing, deleting and
 * filtering vehicles, adding one from a member's screen, and adding a parking slot for a flat.
 * societysVehicles answers the vehicle list together with the member and flat data that name its
 * owner and flat. shown lays out a screen before reading its texts, so list rows exist. Tests that
 * expect a reload re-register the list answer before the action that triggers it.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The society's vehicles and parking slots. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesParkingTest {
    /**
     * One vehicle as listed: its society entry has id 3 and the vehicle has id 9, owned by user 7;
     * saving and deleting address the entry id, not the vehicle id.
     */
    static final String VEHICLE = "{\"societyEntry\":{\"id\":3,\"societyId\":1,\"vehicleId\":9,\"addedBy\":1,\"addedDate\":1700000000000,\"stickerNumber\":\"S-12\"},"
            + "\"vehicle\":{\"id\":9,\"registrationNumber\":\"MH12AB1234\",\"type\":\"FourWheeler\",\"ownerId\":7}}";
    /**
     * User 7, the owner named by VEHICLE's ownerId.
     */
    static final String MEMBER_USER = "{\"id\":7,\"loginId\":\"9800000007\",\"name\":\"Ravi Kumar\",\"dialCode\":91,\"mobile\":\"9800000007\",\"modifiedOn\":1700000000000}";
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // The flats list every test shares; the parking test picks A-101 from it.
        server.admin().on("GET rest/societies/1/apartments", "[" + BuildingsFlatsTest.FLAT + "]");
    }

    @Test
    public void adminListsTheSocietysVehicles() {
        societysVehicles("[" + VEHICLE + "]");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_vehicles);
        app.waitFor(() -> app.visibleTexts().contains("MH12AB1234"));

        // The flat and the owner's name are joined from the members answers through user 7 and
        // apartment 11.
        assertTrue(app.visibleTexts().toString(), app.visibleTexts().containsAll(java.util.Arrays.asList("MH12AB1234", "Flat: A-101", "Owner: Ravi Kumar")));
    }

    @Test
    public void adminChangesAVehicleWhichIsSavedByItsEntryAndListedWithTheChange() {
        societysVehicles("[" + VEHICLE + "]").on("PUT rest/societies/1/vehicles", VEHICLE);
        app.signInToDashboard();
        Activity list = app.openDrawer(R.id.nav_vehicles);
        app.tapRow(R.id.vehicleList, "MH12AB1234");
        SocietyVehicleActivity form = app.followTo(SocietyVehicleActivity.class);
        AppDriver.pick(form.findViewById(R.id.vehicleType), "Other");
        app.type(R.id.stickerNumber, "S-14");
        // Registered before saving so that the reload after the save already lists sticker S-14.
        server.on("GET rest/societies/1/vehicles", "[" + VEHICLE.replace("S-12", "S-14") + "]");
        app.menu(R.id.action_save);
        JsonObject sent = app.sentJson(server, "PUT", "rest/societies/1/vehicles", 1);
        app.waitFor(form::isFinishing);
        // The driver is pointed back at the list, which it left when the form opened.
        app.current = list;
        app.waitFor(() -> shown(list).contains("Sticker: S-14"));

        assertEquals(3, sent.getAsJsonObject("societyEntry").get("id").getAsLong());
        assertEquals("S-14", sent.getAsJsonObject("societyEntry").get("stickerNumber").getAsString());
        // Picking "Other" as the type is sent as "Unknown".
        assertEquals("Unknown", sent.getAsJsonObject("vehicle").get("type").getAsString());
        assertTrue(form.isFinishing());
        assertTrue(shown(list).toString(), shown(list).contains("Sticker: S-14") && !shown(list).contains("Sticker: S-12"));
    }

    @Test
    public void adminDeletesAVehicleByItsEntryAndItLeavesTheList() {
        societysVehicles("[" + VEHICLE + "]").on("DELETE rest/societies/1/vehicles/3", "");
        app.signInToDashboard();
        Activity list = app.openDrawer(R.id.nav_vehicles);
        app.tapRow(R.id.vehicleList, "MH12AB1234");
        app.followTo(SocietyVehicleActivity.class);
        // The emptied list is answered before the delete so that its reload drops the vehicle.
        server.on("GET rest/societies/1/vehicles", "[]");
        app.menu(R.id.action_delete);
        // The positive button confirms the delete, which goes to entry 3.
        app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.current = list;
        app.waitFor(() -> !shown(list).contains("MH12AB1234"));

        assertEquals(1, server.sent("DELETE", "rest/societies/1/vehicles/3").size());
        assertFalse(shown(list).contains("MH12AB1234"));
    }

    @Test
    public void adminFiltersTheVehiclesByStickerAndTypeOnTheServerAndResetsThem() {
        societysVehicles("[" + VEHICLE + "]");
        app.signInToDashboard();
        Activity list = app.openDrawer(R.id.nav_vehicles);
        app.waitFor(() -> shown(list).contains("MH12AB1234"));
        server.on("GET rest/societies/1/vehicles", "[]");
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout loading = list.findViewById(R.id.swipeRefresh);
        app.tap(R.id.status);
        // Sticker status "No" reloads the list from the server, which answers it empty until the
        // reset.
        app.tapText(AppDriver.dialogView(), "No");
        app.waitFor(() -> !shown(list).contains("MH12AB1234") && !loading.isRefreshing());
        app.tap(R.id.typeText);
        app.tapText(AppDriver.dialogView(), "2 Wheeler");
        // Three loads so far: the first, one after the sticker filter and one after the type
        // filter, each awaited until the refresh indicator stops.
        app.waitFor(() -> server.sent("GET", "rest/societies/1/vehicles").size() == 3 && !loading.isRefreshing());
        assertFalse(shown(list).contains("MH12AB1234"));
        server.on("GET rest/societies/1/vehicles", "[" + VEHICLE + "]");
        // button1 resets both filters and reloads, with the vehicle answered again.
        app.tap(R.id.button1);
        app.waitFor(() -> shown(list).contains("MH12AB1234"));

        List<okhttp3.mockwebserver.RecordedRequest> loads = server.sent("GET", "rest/societies/1/vehicles");
        // Load 2 carries both filters, so they add up: "No" is sent as "no" and "2 Wheeler" as
        // "TwoWheeler".
        assertEquals("no", loads.get(2).getRequestUrl().queryParameter("stickerStatus"));
        assertEquals("TwoWheeler", loads.get(2).getRequestUrl().queryParameter("vehicleType"));
        // queryParameter gives null for a missing parameter, which would concatenate to "null", so
        // an empty sum means the reset load sends both parameters with empty values.
        assertEquals("", loads.get(3).getRequestUrl().queryParameter("stickerStatus") + loads.get(3).getRequestUrl().queryParameter("vehicleType"));
        assertTrue(shown(list).contains("MH12AB1234"));
    }

    @Test
    public void aMembersScreenAddsAVehicleOwnedByThatMember() {
        server.on("GET rest/societies/1/members/7/vehicles", "[]").on("POST rest/societies/1/vehicles", VEHICLE);
        // DirectoryTest's helper opens member 7's screen with the given summary, which counts no
        // vehicles.
        ViewSocietyMemberActivity screen = DirectoryTest.openRavisScreen(app, server, "\"flatCount\":1,\"vehicles\":0,\"ticketCount\":0,\"dues\":0,\"defaulter\":false");
        app.tap(R.id.vehicles);
        app.waitFor(() -> server.sent("GET", "rest/societies/1/members/7/vehicles").size() == 1 && app.visibleTexts().contains("No tickets"));
        // performClick returns true only when a click listener ran, so this also checks that the
        // add button is wired.
        assertTrue(screen.findViewById(R.id.fragmentHost).findViewById(R.id.fabAdd).performClick());
        app.followTo(SocietyVehicleActivity.class);
        app.type(R.id.registration_number, "MH12AB1234");
        server.on("GET rest/societies/1/members/7/vehicles", "[" + VEHICLE + "]");
        app.menu(R.id.action_save);
        JsonObject sent = app.sentJson(server, "POST", "rest/societies/1/vehicles", 1);
        app.current = screen;
        app.waitFor(() -> shown(screen).contains("MH12AB1234"));

        // A new vehicle is sent with entry id 0 in society 1, owned by member 7, the member whose
        // screen it was added from.
        assertEquals(0, sent.getAsJsonObject("societyEntry").get("id").getAsLong());
        assertEquals(1, sent.getAsJsonObject("societyEntry").get("societyId").getAsLong());
        assertEquals(7, sent.getAsJsonObject("vehicle").get("ownerId").getAsLong());
        assertTrue(shown(screen).contains("MH12AB1234"));
    }

    /** The society's vehicles as the list answers them, with Ravi (user 7) of A-101 their owner. */
    private JobServer societysVehicles(String vehicles) {
        // Returns the server so that callers can chain more answers.
        return server.on("GET rest/societies/1/vehicles", vehicles)
                .on("GET rest/societies/1/members", "[{\"userInfo\":" + MEMBER_USER + ",\"memberInfo\":{\"userId\":7,\"societyId\":1,\"memberType\":\"Resident\",\"addedDate\":1690000000000}}]")
                .on("GET rest/societies/1/apartments/members", "[{\"userInfo\":" + MEMBER_USER + ",\"memberInfo\":{\"userId\":7,\"apartmentId\":11,\"memberType\":\"Owner\",\"addedDate\":1690000000000}}]");
    }

    /** The texts of the screen, laid out so that its lists show their rows. */
    private List<String> shown(Activity screen) {
        // Without a layout pass a ListView creates no rows, so their texts would be missing.
        AppDriver.layOut(screen.getWindow().getDecorView());
        return app.visibleTexts(screen.getWindow().getDecorView());
    }

    @Test
    public void adminAddsAParkingSlotForAFlat() {
        server.on("GET rest/societies/1/parking", "[]")
                .on("POST rest/societies/1/parking", "[{\"id\":21,\"societyId\":1,\"slotNo\":\"P-7\",\"apartmentId\":11}]");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_parking);
        app.tap(R.id.fabAdd);
        SocietyParkingActivity slot = app.followTo(SocietyParkingActivity.class);
        app.type(R.id.parking_number, "P-7");
        app.tap(R.id.apartment);
        // The flat is chosen from a dialog list; A-101 is sent as apartmentId 11.
        app.tapRow(app.dialogView(), R.id.apartmentList, "A-101");
        app.menu(R.id.action_save);
        app.waitFor(slot::isFinishing);

        String sent = server.sent("POST", "rest/societies/1/parking").get(0).getBody().readUtf8();
        assertTrue(sent, sent.contains("\"slotNo\":\"P-7\"") && sent.contains("\"apartmentId\":11"));
        assertTrue(slot.isFinishing());
    }
}

/*
 * Drives building, flat and flat attribute screens under Robolectric, signed in as admin against
 * JobServer answers, and checks the requests sent and the texts shown. Tests add a building and a
 * flat, show a name conflict on the building field, switch a resident between two flats, add
 * attributes of two types, and pick an attribute after the activity is recreated.
 * tapFlatA101OnTheDashboard takes the path from the dashboard through the flats list to flat
 * A-101; newAttribute and rowsShown work on that flat's screen. Some tests re-register a GET
 * mid-test so the reload after a POST returns the new rows.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildingsFlatsTest {
    /**
     * Flat 11, whose flatNo and shortName are both A-101. A replace of "A-101" therefore renames
     * both fields at once, as the variants below rely on.
     */
    static final String FLAT = "{\"id\":11,\"societyId\":1,\"flatNo\":\"A-101\",\"shortName\":\"A-101\",\"floorNo\":1,\"buildingId\":0,\"area\":950,\"tags\":[],"
            + "\"allocationStatus\":\"SelfOccupied\",\"addedDate\":1690000000000,\"modifiedDate\":1700000000000}";
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        server.admin();
    }

    @Test
    public void adminAddsABuilding() throws Exception {
        // on returns the server, so answers chain.
        server.on("GET rest/societies/1/buildings", "[]")
                .on("POST rest/societies/1/buildings", "{\"id\":5,\"societyId\":1,\"name\":\"Tower B\",\"shortName\":\"B\",\"floors\":7,\"buildingNumber\":2,\"addedDate\":1700000000000,\"modifiedDate\":1700000000000}");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_buildings);
        app.tap(R.id.add_building);
        SocietyBlockActivity block = app.followTo(SocietyBlockActivity.class);
        app.type(R.id.building_name, "Tower B");
        app.type(R.id.building_short_name, "B");
        app.type(R.id.floors_count, "7");
        app.type(R.id.building_no, "2");
        app.menu(R.id.action_save);
        // Waits for the save round trip before counting the POST.
        app.waitFor(block::isFinishing);
        assertEquals(1, server.sent("POST", "rest/societies/1/buildings").size());
        assertTrue(block.isFinishing());
    }

    @Test
    public void aBuildingNameTheServerHoldsIsShownOnTheNameField() {
        server.on("GET rest/societies/1/buildings", "[]")
                .on("POST rest/societies/1/buildings", 409, "{\"code\":50015,\"message\":\"Block name already used\"}");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_buildings);
        app.tap(R.id.add_building);
        SocietyBlockActivity block = app.followTo(SocietyBlockActivity.class);
        app.type(R.id.building_name, "Tower A");
        app.type(R.id.building_short_name, "A");
        app.menu(R.id.action_save);
        android.widget.EditText name = block.findViewById(R.id.building_name);
        // The error arrives asynchronously, so the test waits for the field to get one.
        app.waitFor(() -> name.getError() != null);

        assertEquals(block.getString(R.string.block_name_conflict), String.valueOf(name.getError()));
        // On a conflict the screen stays open for the name to be changed.
        assertFalse(block.isFinishing());
    }

    @Test
    public void adminAddsAFlat() {
        server.on("GET rest/societies/1/apartments", "[" + FLAT + "]")
                .on("POST rest/apartments/add", FLAT.replace("\"id\":11", "\"id\":12").replace("A-101", "A-102"));
        MainActivity main = app.signInToDashboard();
        app.tap(R.id.flatBox);
        app.followTo(SocietyApartmentsActivity.class);
        app.tap(R.id.fabAdd);
        AddFlatActivity add = app.followTo(AddFlatActivity.class);
        app.type(R.id.flat_no, "A-102");
        app.type(R.id.floor_no, "1");
        app.tap(android.R.id.button1);
        app.waitFor(add::isFinishing);

        assertTrue(server.sent("POST", "rest/apartments/add").get(0).getBody().readUtf8().contains("\"flatNo\":\"A-102\""));
        // The screen started next must carry the id from the POST answer, 12, not the typed flat
        // number.
        assertEquals(12, org.robolectric.Shadows.shadowOf(add).getNextStartedActivity().getLongExtra("apartmentId", 0));
    }

    @Test
    public void aResidentSwitchesToHerOtherFlat() {
        // Flat 12, B-202, made from FLAT by replacing the id and name.
        String b202 = FLAT.replace("\"id\":11", "\"id\":12").replace("A-101", "B-202");
        // Left open; each flat's JSON and a closing brace are appended per summary answer.
        String summary = "{\"ownerCount\":1,\"tenantCount\":0,\"managerCount\":0,\"staffCount\":0,\"visitorCount\":0,\"vehicles\":0,\"documents\":0,\"parking\":\"\",\"isResident\":true,\"dues\":0,\"apartment\":";
        // The resident's apartments list holds both flats, each with its own summary and intercom
        // value: 1011 for flat 11 and 2202 for flat 12.
        server.on("GET rest/societies/1/apartments/directory", "[{\"apartment\":" + FLAT + ",\"members\":[]}]")
                .on("GET rest/users/0/apartments", "[" + FLAT + "," + b202 + "]")
                .on("GET rest/apartments/11/summary", summary + FLAT + "}")
                .on("GET rest/apartments/12/summary", summary + b202 + "}")
                .on("GET rest/apartments/11/attributes", "[{\"id\":4,\"referenceId\":11,\"name\":\"intercom\",\"friendlyName\":\"Intercom\",\"value\":\"1011\"}]")
                .on("GET rest/apartments/12/attributes", "[{\"id\":4,\"referenceId\":12,\"name\":\"intercom\",\"friendlyName\":\"Intercom\",\"value\":\"2202\"}]");
        tapFlatA101OnTheDashboard();
        ViewFlatActivity flat = app.followTo(ViewFlatActivity.class);
        // Waits until the switch is shown and flat 11's intercom value 1011 is visible.
        app.waitFor(() -> flat.findViewById(R.id.switch1).isShown() && app.visibleTexts().contains("1011"));
        app.tap(R.id.switch1);
        androidx.fragment.app.DialogFragment picker = (androidx.fragment.app.DialogFragment) flat.getSupportFragmentManager().findFragmentByTag("apartmentPicker");
        app.tapRow(picker.getDialog().getWindow().getDecorView(), R.id.apartmentList, "B-202");
        android.widget.TextView flatNo = flat.findViewById(R.id.flat_no);
        // Done only when the new intercom value and the flat number both show B-202.
        app.waitFor(() -> app.visibleTexts().contains("2202") && "B-202".contentEquals(flatNo.getText()));

        assertEquals("B-202", flatNo.getText().toString());
        // The old flat's value must be gone, not just the new one added.
        assertFalse(app.visibleTexts().contains("1011"));
    }

    @Test
    public void adminAddsAttributesOfTheTypesPicked() {
        String summary = "{\"ownerCount\":0,\"tenantCount\":0,\"managerCount\":0,\"staffCount\":0,\"visitorCount\":0,\"vehicles\":0,\"documents\":0,\"parking\":\"\",\"dues\":0,\"apartment\":" + FLAT + "}";
        // Type 4 is a Boolean attribute with value 1, and type 2 is an Amount attribute of 500
        // with the prefix Rs.
        String tank = "{\"id\":5,\"referenceId\":11,\"type\":4,\"name\":\"watertank\",\"friendlyName\":\"Water tank\",\"canChange\":true,\"value\":\"1\",\"prefix\":\"\",\"suffix\":\"\"}";
        String fee = "{\"id\":6,\"referenceId\":11,\"type\":2,\"name\":\"parkingfee\",\"friendlyName\":\"Parking fee\",\"canChange\":true,\"value\":\"500\",\"prefix\":\"Rs\",\"suffix\":\"\"}";
        server.on("GET rest/societies/1/apartments/directory", "[{\"apartment\":" + FLAT + ",\"members\":[]}]")
                .on("GET rest/apartments/11/summary", summary)
                .on("GET rest/apartments/11/attributes", "[]")
                .on("GET rest/societies/1/attributes/global", "[]")
                .on("POST rest/apartments/11/attributes", tank);
        tapFlatA101OnTheDashboard();
        ViewFlatActivity flat = app.followTo(ViewFlatActivity.class);

        // The Boolean type opens a value dialog titled Select Option.
        assertEquals("Select Option", newAttribute(flat, "Water tank", "watertank", "Boolean"));
        ((android.widget.RadioButton) AppDriver.dialogView().findViewById(android.R.id.button1)).setChecked(true);
        // Re-registered before submitting, so the reload after the POST returns the tank.
        server.on("GET rest/apartments/11/attributes", "[" + tank + "]");
        AppDriver.dialogView().findViewById(android.R.id.button2).performClick();
        assertEquals(4, app.sentJson(server, "POST", "rest/apartments/11/attributes", 1).get("type").getAsInt());
        // The stored value 1 is shown as True.
        app.waitFor(() -> rowsShown(flat).contains("True"));
        assertEquals("Enter Amount", newAttribute(flat, "Parking fee", "parkingfee", "Amount"));
        ((android.widget.TextView) AppDriver.dialogView().findViewById(R.id.quickText)).setText("500");
        server.on("GET rest/apartments/11/attributes", "[" + tank + "," + fee + "]");
        AppDriver.dialogView().findViewById(android.R.id.button2).performClick();
        assertEquals(2, app.sentJson(server, "POST", "rest/apartments/11/attributes", 2).get("type").getAsInt());
        // The fee shows with its prefix, as Rs 500.
        app.waitFor(() -> rowsShown(flat).contains("Rs 500"));
        java.util.List<String> shown = rowsShown(flat);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Water tank", "True", "Parking fee", "Rs 500")));
    }

    @Test
    public void anAttributePickedAfterThePhoneTurnedWithThePickerOpenOpensItsValueDialog() {
        String summary = "{\"ownerCount\":0,\"tenantCount\":0,\"managerCount\":0,\"staffCount\":0,\"visitorCount\":0,\"vehicles\":0,\"documents\":0,\"parking\":\"\",\"dues\":0,\"apartment\":" + FLAT + "}";
        server.on("GET rest/societies/1/apartments/directory", "[{\"apartment\":" + FLAT + ",\"members\":[]}]")
                .on("GET rest/apartments/11/summary", summary)
                .on("GET rest/apartments/11/attributes", "[]")
                .on("GET rest/societies/1/attributes/global", "[{\"id\":5,\"type\":4,\"name\":\"watertank\",\"friendlyName\":\"Water tank\",\"canChange\":true}]");
        tapFlatA101OnTheDashboard();
        // Builds the flat screen from the intent the list started, so the controller can recreate
        // it.
        org.robolectric.android.controller.ActivityController<ViewFlatActivity> flat = org.robolectric.Robolectric.buildActivity(ViewFlatActivity.class,
                org.robolectric.Shadows.shadowOf(app.current).getNextStartedActivity()).setup();
        // app.current is set so app.tap acts on this activity.
        app.current = flat.get();
        app.tap(R.id.addItem);

        flat.recreate(); // the phone is turned with the picker open
        app.current = flat.get();
        // After recreate, the picker is looked up again by its tag, addAttribute.
        android.view.View picker = ((androidx.fragment.app.DialogFragment) flat.get().getSupportFragmentManager().findFragmentByTag("addAttribute")).getDialog().getWindow().getDecorView();
        app.tapRow(picker, android.R.id.list, "Water tank");

        // The value dialog for the Boolean Water tank must open even though the picker was
        // recreated.
        assertEquals("Select Option", ((android.widget.TextView) AppDriver.dialogView().findViewById(android.R.id.text1)).getText().toString());
    }

    /** Signs in and taps flat A-101 in the society's flats, which starts its screen. */
    private void tapFlatA101OnTheDashboard() {
        app.signInToDashboard();
        app.tap(R.id.flatBox);
        app.followTo(SocietyApartmentsActivity.class);
        app.tapRow(R.id.apartments, "A-101");
    }

    /** The texts the flat's attribute rows show, laid out as the screen lays them out. */
    private java.util.List<String> rowsShown(ViewFlatActivity flat) {
        android.view.View rows = flat.findViewById(android.R.id.list);
        // The rows are laid out before reading, so visibleTexts sees the sizes they have on
        // screen.
        AppDriver.layOut(rows);
        return app.visibleTexts(rows);
    }

    /** Adds an attribute from the flat's Add item picker with the type picked by name; answers the title of the value dialog it opens. */
    private String newAttribute(ViewFlatActivity flat, String name, String uniqueName, String type) {
        app.tap(R.id.addItem);
        // The name and unique name are set directly on the picker's two text fields.
        android.view.View picker = ((androidx.fragment.app.DialogFragment) flat.getSupportFragmentManager().findFragmentByTag("addAttribute")).getDialog().getWindow().getDecorView();
        ((android.widget.TextView) picker.findViewById(android.R.id.text1)).setText(name);
        ((android.widget.TextView) picker.findViewById(android.R.id.text2)).setText(uniqueName);
        AppDriver.pick(picker.findViewById(R.id.dataList), type);
        // Waits until the picker's progress view is gone before pressing button1.
        app.waitFor(() -> picker.findViewById(android.R.id.progress).getVisibility() == android.view.View.GONE);
        picker.findViewById(android.R.id.button1).performClick();
        // Idles the main looper so the value dialog is showing before its title is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return ((android.widget.TextView) AppDriver.dialogView().findViewById(android.R.id.text1)).getText().toString();
    }
}

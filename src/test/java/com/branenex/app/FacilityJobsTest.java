/*
 * Exercises the facility screens: an admin adds a facility and books a slot, a slot covered by a
 * non-bookable range is labelled, the booking history is empty, and details survive recreation.
 * Slot times are built from DAY so they fall on the current day whenever the test runs, inside the
 * 30-day advance window. Each test answers its facility routes, signs in as admin and opens the
 * facility drawer item. It then checks the bodies the server recorded or the views shown.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Facilities: an admin adds one and books its slot, and reads the booking history. */
@RunWith(RobolectricTestRunner.class)
public class FacilityJobsTest {
    /**
     * Integer division then multiplication by 86,400,000 ms, one day, truncates now to midnight
     * UTC. For example, 90,000,000 ms gives 90,000,000 / 86,400,000 = 1, times 86,400,000 =
     * 86,400,000.
     */
    private static final long DAY = System.currentTimeMillis() / 86400000 * 86400000;
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Only the admin's sign-in answers are shared; each test adds its own facility routes.
        server.admin();
    }

    @Test
    public void adminAddsAFacilityAndBooksASlotOfIt() {
        String facility = "{\"id\":51,\"societyId\":1,\"name\":\"Club House\",\"description\":\"Ground floor hall\",\"slotMinutes\":60,\"multiBooking\":0,"
                + "\"advanceDays\":30,\"modifiedOn\":1765600000000}";
        // Starts at DAY + 36,000,000 ms (10 h, the 10:00 label) and ends at DAY + 39,600,000 ms
        // (11 h), one 60-minute slot matching slotMinutes.
        String slot = "{\"time\":\"10:00 AM\",\"startTime\":" + (DAY + 36000000) + ",\"endTime\":" + (DAY + 39600000) + ",\"minutes\":60,\"bookable\":true,"
                + "\"bookableMinutes\":60,\"purposeCode\":0,\"status\":\"Available\",\"bookings\":[],\"facilityId\":51}";
        // Seven day-lists, each holding this one slot, for example [[slot],[slot],...] with seven
        // entries.
        String week = "[" + String.join(",", java.util.Collections.nCopies(7, "[" + slot + "]")) + "]";
        server.on("GET rest/societies/1/facility", "[]");
        server.on("POST rest/societies/1/facility", facility);
        // The facility JSON has no nested object, so its only closing brace is the last character
        // and the replace appends weekSlots inside the object.
        server.on("GET rest/societies/1/facility/51", facility.replace("}", ",\"weekSlots\":" + week + "}"));
        server.on("GET rest/societies/1/facility/51/slots", week);
        server.on("rest/societies/1/members/1/apartments", "[{\"id\":11,\"societyId\":1,\"flatNo\":\"101\",\"shortName\":\"A-101\"}]");
        server.on("POST rest/societies/1/facility/51/booking", "{\"id\":61,\"facilityId\":51,\"societyId\":1,\"apartmentId\":11,\"userId\":1,"
                + "\"startTime\":" + (DAY + 36000000) + ",\"endTime\":" + (DAY + 39600000) + ",\"purpose\":\"Birthday party\",\"pending\":false}");
        app.signInToDashboard();

        app.openDrawer(R.id.nav_facility);
        // Waits for the list's first GET before tapping add, so the list screen has loaded.
        app.waitFor(() -> !server.sent("GET", "rest/societies/1/facility").isEmpty());
        app.tap(R.id.fabAdd);
        app.follow();
        app.type(R.id.name, "Club House");
        app.type(R.id.description, "Ground floor hall");
        // button1 saves the form; the POST body must carry both typed fields.
        app.tap(android.R.id.button1);
        app.waitFor(() -> !server.sent("POST", "rest/societies/1/facility").isEmpty());
        String added = server.sent("POST", "rest/societies/1/facility").get(0).getBody().readUtf8();
        assertTrue(added, added.contains("\"name\":\"Club House\"") && added.contains("\"description\":\"Ground floor hall\""));

        // Saving closes the form and starts the new facility's screen, which follow picks up.
        app.waitFor(() -> app.current.isFinishing());
        ViewFacilityActivity view = (ViewFacilityActivity) app.follow();
        // Tapping the first slot row opens the booking dialog. The wait holds until its apartment
        // field shows A-101, answered by the members' apartments route.
        app.tapRow((ListView) view.findViewById(android.R.id.list), 0);
        DialogFragment booking = (DialogFragment) view.getSupportFragmentManager().findFragmentByTag("bookingDialog");
        app.waitFor(() -> "A-101".contentEquals(((android.widget.TextView) booking.getView().findViewById(R.id.user_apartments)).getText()));
        ((android.widget.EditText) booking.getView().findViewById(R.id.facility_purpose)).setText("Birthday party");
        booking.getView().findViewById(R.id.book_slot_button).performClick();
        app.waitFor(() -> !server.sent("POST", "rest/societies/1/facility/51/booking").isEmpty());

        String booked = server.sent("POST", "rest/societies/1/facility/51/booking").get(0).getBody().readUtf8();
        // The booking must name apartment 11, the typed purpose, the slot's exact start of DAY +
        // 36,000,000, and facility 51.
        assertTrue(booked, booked.contains("\"apartmentId\":11") && booked.contains("\"purpose\":\"Birthday party\"")
                && booked.contains("\"startTime\":" + (DAY + 36000000)) && booked.contains("\"facilityId\":51"));
    }

    @Test
    public void slotCoveredByALaterUsedSlotShowsNonBookable() {
        // Non-bookable 09:00-09:14, 09:15-09:29 and 10:00-10:59: both early ones end before the 10:00 slot, which the third covers.
        String used = "[{\"startHour\":9,\"startMinutes\":0,\"endHour\":9,\"endMinutes\":14},{\"startHour\":9,\"startMinutes\":15,\"endHour\":9,"
                + "\"endMinutes\":29},{\"startHour\":10,\"startMinutes\":0,\"endHour\":10,\"endMinutes\":59}]";
        // The facility list entry carries the three non-bookable ranges in slots.
        String facility = "{\"id\":51,\"societyId\":1,\"name\":\"Club House\",\"slotMinutes\":60,\"multiBooking\":0,\"advanceDays\":30,\"slots\":" + used + "}";
        server.on("GET rest/societies/1/facility", "[" + facility + "]");
        // "}]}" occurs only where the slots array and the object close, so weekSlots, seven empty
        // days, is inserted just after slots.
        server.on("GET rest/societies/1/facility/51", facility.replace("}]}", "}],\"weekSlots\":[[],[],[],[],[],[],[]]}"));
        app.signInToDashboard();
        app.openDrawer(R.id.nav_facility);
        app.tapRow(R.id.society_facility_list, "Club House");
        ViewFacilityActivity view = (ViewFacilityActivity) app.follow();
        app.waitFor(() -> "Club House".contentEquals(((TextView) view.findViewById(R.id.name)).getText()));

        // Tapping the name opens the details; nonBookable then shows the grid of non-bookable
        // slots.
        app.tap(R.id.name);
        app.tap(R.id.nonBookable);
        android.widget.GridView grid = view.findViewById(R.id.nbGrid);
        // A one-element array carries the found view out of the lambda, which may only capture
        // effectively final locals.
        android.view.View[] ten = new android.view.View[1];
        app.waitFor(() -> {
            // Laid out on every poll, since the grid creates child views only when laid out.
            AppDriver.layOut(grid);
            return (ten[0] = AppDriver.find(grid, "10:00 AM - 11:00 AM")) != null;
        });

        // The 10:00 slot lies only inside the third range, 10:00 to 10:59, and the two earlier
        // ranges end before it. So the row must read the slot's time and Non-Bookable, and nothing
        // else.
        assertEquals("[10:00 AM - 11:00 AM, Non-Bookable]", app.visibleTexts((android.view.View) ten[0].getParent()).toString());
    }

    @Test
    public void adminIsToldThatBookingHistoryHasNoBookingsInThePeriod() {
        server.on("GET rest/societies/1/facility", "[]");
        server.on("GET rest/societies/1/facility/0/user/1/booking", "[]");
        server.on("GET rest/societies/1/facility/bookings", "[]");
        app.signInToDashboard();

        app.openDrawer(R.id.nav_facility);
        ((com.google.android.material.tabs.TabLayout) app.current.findViewById(R.id.tabs_society_facility)).getTabAt(2).select();
        // Waits for both the list and its empty view, which exist only once the tab's content is
        // built.
        app.waitFor(() -> app.current.findViewById(R.id.history_list) != null && ((ListView) app.current.findViewById(R.id.history_list)).getEmptyView() != null);

        TextView empty = (TextView) ((ListView) app.current.findViewById(R.id.history_list)).getEmptyView();
        // isShown is true only if the view and all its ancestors are visible and attached.
        assertTrue(empty.isShown());
        assertEquals("Nothing to show", empty.getText().toString());
    }

    @Test
    public void aFacilityScreenTurnedKeepsItsFacilityAndItsOpenDetails() {
        String facility = "{\"id\":51,\"societyId\":1,\"name\":\"Club House\",\"description\":\"Ground floor hall\",\"slotMinutes\":60,\"multiBooking\":0,\"advanceDays\":30}";
        server.on("GET rest/societies/1/facility", "[" + facility + "]");
        server.on("GET rest/societies/1/facility/51", facility.replace("}", ",\"weekSlots\":[[],[],[],[],[],[],[]]}"));
        app.signInToDashboard();
        app.openDrawer(R.id.nav_facility);
        app.tapRow(R.id.society_facility_list, "Club House");
        // Builds the facility screen from the intent the list started, so that this controller can
        // recreate it later; app.current is pointed at it so the driver's taps land there.
        ActivityController<ViewFacilityActivity> screen = Robolectric.buildActivity(ViewFacilityActivity.class,
                Shadows.shadowOf(app.current).getNextStartedActivity()).setup();
        app.current = screen.get();
        app.waitFor(() -> "Club House".contentEquals(((TextView) screen.get().findViewById(R.id.name)).getText()));
        app.tap(R.id.name);

        screen.recreate(); // the phone is turned with the facility's details open
        // recreate makes a new activity instance, so the driver must be moved onto it.
        app.current = screen.get();

        assertEquals("Club House", ((TextView) screen.get().findViewById(R.id.name)).getText().toString());
        // The description is read from inside fragmentHost, so the open details fragment must be
        // restored too, not only the name.
        assertEquals("Ground floor hall", ((TextView) screen.get().findViewById(R.id.fragmentHost).findViewById(R.id.description)).getText().toString());
    }
}

package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The society's vehicles and parking slots. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesParkingTest {
    static final String MEMBER_USER = "{\"id\":7,\"loginId\":\"9800000007\",\"name\":\"Ravi Kumar\",\"dialCode\":91,\"mobile\":\"9800000007\",\"modifiedOn\":1700000000000}";
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        server.admin().on("GET rest/societies/1/apartments", "[" + BuildingsFlatsTest.FLAT + "]");
    }

    @Test
    public void adminListsTheSocietysVehicles() {
        server.on("GET rest/societies/1/vehicles", "[{\"societyEntry\":{\"id\":3,\"societyId\":1,\"vehicleId\":9,\"addedBy\":1,\"addedDate\":1700000000000,\"stickerNumber\":\"S-12\"},"
                        + "\"vehicle\":{\"id\":9,\"registrationNumber\":\"MH12AB1234\",\"type\":\"FourWheeler\",\"ownerId\":7}}]")
                .on("GET rest/societies/1/members", "[{\"userInfo\":" + MEMBER_USER + ",\"memberInfo\":{\"userId\":7,\"societyId\":1,\"memberType\":\"Resident\",\"addedDate\":1690000000000}}]")
                .on("GET rest/societies/1/apartments/members", "[{\"userInfo\":" + MEMBER_USER + ",\"memberInfo\":{\"userId\":7,\"apartmentId\":11,\"memberType\":\"Owner\",\"addedDate\":1690000000000}}]");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_vehicles);
        app.waitFor(() -> app.visibleTexts().contains("MH12AB1234"));

        assertTrue(app.visibleTexts().toString(), app.visibleTexts().containsAll(java.util.Arrays.asList("MH12AB1234", "Flat: A-101", "Owner: Ravi Kumar")));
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
        app.tapRow(app.dialogView(), R.id.apartmentList, "A-101");
        app.menu(R.id.action_save);
        app.waitFor(slot::isFinishing);

        String sent = server.sent("POST", "rest/societies/1/parking").get(0).getBody().readUtf8();
        assertTrue(sent, sent.contains("\"slotNo\":\"P-7\"") && sent.contains("\"apartmentId\":11"));
        assertTrue(slot.isFinishing());
    }
}

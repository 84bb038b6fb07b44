package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.RecordedRequest;

/** Visitors: at the gate as the gatekeeper, and a resident's own visitors and settings. */
@RunWith(RobolectricTestRunner.class)
public class VisitorJobsTest {
    private static final long NOW = System.currentTimeMillis();
    private final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server.on("rest/societies/1/apartments", "[{\"id\":11,\"societyId\":1,\"flatNo\":\"101\",\"shortName\":\"A-101\",\"buildingId\":5}]");
        server.on("rest/societies/1/gatekeepers/settings", "{\"societyId\":1,\"enableApproval\":true,\"gateKeepers\":[]}");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static String visitor(long id, String exitTime) {
        return "{\"id\":" + id + ",\"societyId\":1,\"flatIds\":[11],\"name\":\"Ravi Kumar\",\"dialCode\":91,\"mobile\":\"9811111111\","
                + "\"entryTime\":" + (NOW - 600000) + ",\"exitTime\":" + exitTime + ",\"purpose\":\"Courier\",\"type\":3,\"addedByName\":\"Main gate\","
                + "\"approvers\":[{\"visitorId\":" + id + ",\"flatId\":11,\"flatNo\":\"A-101\",\"userId\":1,\"userName\":\"Asha Rao\",\"state\":0}]}";
    }

    private MainActivity signInAsGateKeeper() {
        server.dashboard("GateKeeper", "");
        app.launch(MainActivity.class);
        app.signIn("9800000001", "secret");
        MainActivity main = app.followTo(MainActivity.class);
        app.waitFor(() -> main.findViewById(R.id.button_entry) != null);
        return main;
    }

    @Test
    public void gatekeeperEntersAVisitorAndLetsHimOut() {
        server.on("rest/visitor/purposes", "[{\"order\":1,\"name\":\"Courier\",\"serviceName\":\"Parcels\",\"vendorType\":0,\"serviceType\":3}]");
        server.on("POST rest/visitor", visitor(21, "null"));
        MainActivity home = signInAsGateKeeper();

        app.tap(R.id.button_entry);
        VisitorActivity entry = (VisitorActivity) app.follow();
        app.type(R.id.name, "Ravi Kumar");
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
        app.current = home;
        app.tap(R.id.button_exit);
        VisitorRegisterActivity register = (VisitorRegisterActivity) app.follow();
        app.tapRow((ListView) register.findViewById(R.id.visitorList), 1);
        VisitorActivity exit = (VisitorActivity) app.follow();
        app.waitFor(() -> exit.findViewById(R.id.doExit).isShown());
        app.tap(R.id.doExit);
        app.waitFor(() -> !server.sent("PUT", "rest/visitor").isEmpty());
        RecordedRequest sent = server.sent("PUT", "rest/visitor").get(0);
        String body = sent.getBody().readUtf8();
        assertEquals("true", sent.getRequestUrl().queryParameter("updateEndTime"));
        assertTrue(body, body.contains("\"id\":21") && body.contains("\"exitTime\":"));
    }
}

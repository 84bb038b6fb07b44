/*
 * Drives a gatekeeper's patrol round end to end against a scripted job server and checks what the
 * app posts back. The rule and setUp publish a gatekeeper dashboard. The test then scripts the
 * current-round and submit endpoints, grants camera and location permissions, and fixes the last
 * known GPS position before signing in. From there it opens the patrol screen from the drawer,
 * types the second point's scan payload by hand, adds a note and submits. Finally it parses the
 * posted round to see which point carries the visit, the note and the position.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A gatekeeper's patrol round: points scanned on the way, with notes. */
@RunWith(RobolectricTestRunner.class)
public class PatrollingTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        server.dashboard("GateKeeper", "");
    }

    @Test
    public void gatekeeperScansAPatrolPointAndSubmitsANote() {
        // The round has two points in item order, and only the second (code M3X9, Pump room) is
        // scanned, so the posted body can show a visited point next to an untouched one.
        String round = "{\"id\":91,\"name\":\"Night round\",\"configId\":5,\"societyId\":1,\"completed\":false,\"hasIssue\":false,\"points\":["
                + "{\"id\":1,\"patrollingId\":91,\"pointId\":301,\"itemOrder\":1,\"code\":\"K7Q2\",\"name\":\"Gate 2\",\"photos\":[],\"latitude\":12.9716,\"longitude\":77.5946},"
                + "{\"id\":2,\"patrollingId\":91,\"pointId\":302,\"itemOrder\":2,\"code\":\"M3X9\",\"name\":\"Pump room\",\"photos\":[],\"latitude\":12.9721,\"longitude\":77.5950}]}";
        server.on("GET rest/societies/1/patrolling/current", "[" + round + "]");
        // The submit answer is the same round with a startedOn inserted, made by replacing the
        // completed key; the replace only works while that exact text stays in round.
        server.on("POST rest/societies/1/patrolling", round.replace("\"completed\":false", "\"startedOn\":1765600000000,\"completed\":false"));
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // The faked fix sits near, but not on, the scanned point's own coordinates, so the
        // latitude assertion at the end can tell which of the two the app recorded.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.97165);
        here.setLongitude(77.59462);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        app.signInToGateHome();

        PatrollingActivity patrol = (PatrollingActivity) app.openDrawer(R.id.nav_patrol);
        // The title only becomes the round's name once the current-round answer has been loaded
        // and shown.
        app.waitFor(() -> "Night round".contentEquals(patrol.getTitle()));
        app.tap(android.R.id.button1);
        app.tap(android.R.id.icon1);
        // The payload's id and code must match the second point for the scan to resolve to Pump
        // room, which the next assertion checks in the fragment host.
        editText(AppDriver.dialogView()).setText("{\"id\":302,\"code\":\"M3X9\",\"configId\":5}");
        app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.find(patrol.findViewById(R.id.fragmentHost), "Pump room") != null);
        app.type(R.id.label4, "Door locked, light off");
        app.tap(android.R.id.button2);
        // Submission is asynchronous, so the test waits until the server has recorded the POST
        // before reading it.
        app.waitFor(() -> !server.sent("POST", "rest/societies/1/patrolling").isEmpty());

        JsonObject sent = JsonParser.parseString(server.sent("POST", "rest/societies/1/patrolling").get(0).getBody().readUtf8()).getAsJsonObject();
        // Index 1 is the second point in item order, the one that was scanned.
        JsonObject point = sent.getAsJsonArray("points").get(1).getAsJsonObject();
        assertEquals("Door locked, light off", point.get("note").getAsString());
        assertTrue(point.has("visitedOn") && sent.has("startedOn"));
        // The expected value is the faked device latitude 12.97165, not the point's stored
        // 12.9721, so the visit records where the phone was.
        assertEquals(12.97165, point.get("latitude").getAsDouble(), 1e-9);
        // The first point was never scanned and so must carry no visit time.
        assertTrue(!sent.getAsJsonArray("points").get(0).getAsJsonObject().has("visitedOn"));
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null. For a leaf that
     * is not an EditText, the instanceof check in the loop condition ends the loop at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}

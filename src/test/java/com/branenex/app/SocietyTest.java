/*
 * Tests the society screen opened from the drawer header: editing its details and adding a service
 * connection. setUp answers the society and its settings. openSociety is static so that
 * SocietySettingsTest can reach the same screen with its own driver.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The society's own screen: its details and settings, and its service connections. */
@RunWith(RobolectricTestRunner.class)
public class SocietyTest {
    /**
     * Society 1 in full, visible to the package; the edit test answers the PUT with a renamed copy
     * of it.
     */
    static final String SOCIETY = "{\"id\":1,\"name\":\"Green Park Residency\",\"shortName\":\"Green Park\",\"addressLine1\":\"12 Park Road\",\"city\":\"Pune\","
            + "\"state\":\"Maharashtra\",\"country\":\"India\",\"pinCode\":\"411001\",\"addedDate\":1690000000000,\"modifiedDate\":1700000000000}";
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        server.admin().on("GET rest/societies/1", SOCIETY)
                .on("GET rest/societies/1/settings", "{\"societyId\":1,\"currency\":\"INR\",\"currAbbrev\":\"Rs.\",\"areaUnit\":\"sq.ft\",\"timezoneId\":\"Asia/Kolkata\"}");
    }

    /** Opens the society's screen from the society picture in the drawer's header. */
    static SocietyActivity openSociety(AppDriver app) {
        MainActivity main = app.signInToDashboard();
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.userImage).performClick();
        SocietyActivity society = app.followTo(SocietyActivity.class);
        // The name field fills once the society's GET is answered; waiting for it means later
        // edits are typed into a loaded form.
        app.waitFor(() -> society.findViewById(R.id.name) != null && ((android.widget.TextView) society.findViewById(R.id.name)).length() > 0);
        return society;
    }

    @Test
    public void adminEditsTheSociety() {
        server.on("PUT rest/societies", SOCIETY.replace("Green Park Residency", "Green Park Towers"));
        SocietyActivity society = openSociety(app);
        app.type(R.id.name, "Green Park Towers");
        // Saving sends the society with a PUT, and the screen finishes once the PUT is answered.
        app.menu(R.id.action_save);
        app.waitFor(society::isFinishing);
        assertTrue(server.sent("PUT", "rest/societies").get(0).getBody().readUtf8().contains("\"name\":\"Green Park Towers\""));
        assertTrue(society.isFinishing());
    }

    @Test
    public void adminAddsAServiceConnection() {
        server.on("GET rest/societies/1/connections", "[]")
                .on("POST rest/societies/1/connections", "{\"id\":3,\"societyId\":1,\"name\":\"Water meters\",\"dataPullUrl\":\"https://meters.example/pull\",\"accessToken\":\"k3y\"}");
        openSociety(app);
        app.menu(R.id.action_connections);
        app.followTo(ServiceConnectionsActivity.class);
        app.tap(R.id.fabAdd);
        ServiceConnectionActivity connection = app.followTo(ServiceConnectionActivity.class);
        // The fields text1, text2 and icon hold the name, pull URL and access token; button1
        // saves.
        app.type(android.R.id.text1, "Water meters");
        app.type(android.R.id.text2, "https://meters.example/pull");
        app.type(android.R.id.icon, "k3y");
        app.tap(android.R.id.button1);
        app.waitFor(connection::isFinishing);
        // One POST shows the connection was sent once before the screen finished.
        assertEquals(1, server.sent("POST", "rest/societies/1/connections").size());
        assertTrue(connection.isFinishing());
    }
}

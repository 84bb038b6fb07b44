/*
 * Checks how ApiSession takes its base URL and sign-in state from the default shared preferences,
 * and how request groups decide whether a fetch task reaches the server. Each test first clears
 * the static session with reset, then writes any preferences before calling initialize, because
 * initialize reads them at the moment it runs. The last test runs a local MockWebServer and keeps
 * idling the Robolectric main looper until both task callbacks have reported.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiSessionTest {
    private Context context;

    @Before
    public void setUp() {
        // reset has to come first because initialize leaves an already signed-in session as it is,
        // so without it one test's session would carry into the next.
        ApiSession.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the three keys initialize reads. commit is synchronous, so the values are stored
     * before initialize runs.
     */
    private void store(String loginId, String password, String serviceUrl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("loginId", loginId).putString("password", password)
                .putString("serviceUrl", serviceUrl).commit();
    }

    @Test
    public void withoutStoredLoginStaysSignedOutOnTheGivenUrl() {
        // Nothing is stored, so the URL passed in becomes the base URL of both the session and its
        // Retrofit client, and no auth header is set.
        ApiSession session = ApiSession.initialize(context, "http://127.0.0.1:9/");

        assertFalse(session.loggedIn);
        assertEquals("http://127.0.0.1:9/", session.getBaseUrl());
        assertNull(session.getAuthHeader());
        assertEquals("http://127.0.0.1:9/", session.getRetrofitClient().getRetrofit().baseUrl().toString());
    }

    @Test
    public void storedLoginSignsInWithBasicHeaderOnTheStoredServiceUrl() {
        store("a", "b", "http://127.0.0.1:8080/api");

        // The stored service URL wins over the one passed in. The header matches what
        // basicAuthHeader builds from the stored login and password.
        ApiSession session = ApiSession.initialize(context, "http://127.0.0.1:9/");

        assertTrue(session.loggedIn);
        assertEquals("http://127.0.0.1:8080/api", session.getBaseUrl());
        assertEquals("Basic YTpi", session.getAuthHeader());
        assertEquals("Basic YTpi", session.basicAuthHeader("a", "b"));
        // Once signed in, a later configure changes nothing.
        ApiSession.initialize(context, "http://127.0.0.1:7/");
        assertEquals("http://127.0.0.1:8080/api", session.getBaseUrl());
    }

    @Test
    public void invalidServiceUrlOrHalfALoginFallsBack() {
        store("a", "", "not a url");

        // With an empty password and a service URL that does not parse, the session stays signed
        // out and keeps the URL it was given.
        ApiSession session = ApiSession.initialize(context, "http://127.0.0.1:9/");

        assertFalse(session.loggedIn);
        assertEquals("http://127.0.0.1:9/", session.getBaseUrl());
    }

    @Test
    public void aLiveScreensTaskIsSentAndAGoneScreensTaskIsNot() throws Exception {
        okhttp3.mockwebserver.MockWebServer server = new okhttp3.mockwebserver.MockWebServer();
        server.enqueue(new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "application/json").setBody("{\"id\":1}"));
        // Port 0 lets the system choose a free port. server.url then gives the base URL the
        // session is built on.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        ApiSession session = ApiSession.initialize(context, server.url("/").toString());
        // A thread-safe list, because the polling loop reads it while the callbacks append to it.
        java.util.List<String> told = new java.util.concurrent.CopyOnWriteArrayList<>();
        app.callback.TaskCallback<com.branenex.model.ResourceState> callback = new app.callback.TaskCallback<com.branenex.model.ResourceState>() {
            @Override protected void onSuccess(com.branenex.model.ResourceState result) { told.add("success"); }
            @Override protected void onCancel() { told.add("cancel"); }
        };
        // Group 41 stays open. Group 42 is opened and then cancelled, so a task tagged 42 has to
        // end in onCancel without sending anything.
        session.openRequestGroup(41);  // a screen starts
        session.openRequestGroup(42);
        session.cancelRequestGroup(42);     // and another one has gone

        new app.callback.ResourceFetchTask(41, "rest/live", null, callback).execute();
        new app.callback.ResourceFetchTask(42, "rest/gone", null, callback).execute();
        // Polls for up to 20 seconds, idling the main looper each round so callbacks posted to it
        // can run, until both outcomes are in.
        long end = System.currentTimeMillis() + 20000;
        while (told.size() < 2 && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // Only the task whose group is still open reached the server.
        assertEquals(1, server.getRequestCount());
        assertEquals("/rest/live", server.takeRequest().getRequestUrl().encodedPath());
        assertTrue(told.toString(), told.contains("success") && told.contains("cancel"));
        server.shutdown();
    }
}

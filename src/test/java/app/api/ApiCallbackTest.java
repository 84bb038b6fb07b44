/*
 * Runs ApiCallback against a local MockWebServer under Robolectric, with a real ApiClient,
 * AuthSession and RequestTracker and a fake progress indicator that only counts show and dismiss
 * calls. signIn starts one getUserByAuth request through an anonymous ApiCallback and pumps the
 * main looper until the outcome is recorded and the indicator is hidden again. The tests cover a
 * successful body with the query and header added to the request, the mapping of error bodies to
 * codes and messages, retries after dropped connections, and a 403 resent with the saved token.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branenex.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {
    private MockWebServer server;
    private AuthSession auth;
    private ApiClient client;
    private RequestTracker tracker;
    /**
     * Counters rather than flags, so tests can check the indicator was shown and hidden exactly
     * once per call, four times over four calls.
     */
    private final AtomicInteger shown = new AtomicInteger();
    private final AtomicInteger hidden = new AtomicInteger();
    private final BillDataProvider indicator = new BillDataProvider() {
        @Override public void showCurrentProgress() { shown.incrementAndGet(); }
        @Override public void dismiss() { hidden.incrementAndGet(); }
    };

    /** What a callback was told: the body on success, or the code and message on error. */
    private static class Outcome {
        /**
         * Counted down by either callback, so one await covers both success and error.
         */
        final CountDownLatch done = new CountDownLatch(1);
        User user;
        Integer code;
        String message;
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port; server.url then gives the matching base URL.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        auth = new AuthSession(RuntimeEnvironment.getApplication());
        client = new ApiClient(server.url("/").toString(), auth, null);
        tracker = new RequestTracker();
        tracker.retrofit = client.getRetrofit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Outcome signIn(String token) throws InterruptedException {
        Outcome outcome = new Outcome();
        // The callback is never stored: constructing it is what sends the request, and its results
        // reach the test only through outcome.
        new ApiCallback<User>(client.create(UserApi.class).getUserByAuth(token), tracker, indicator) {
            @Override
            public void onSuccess(User response) {
                outcome.user = response;
                outcome.done.countDown();
            }

            @Override
            public void onError(int code, String errorMessage) {
                outcome.code = code;
                outcome.message = errorMessage;
                outcome.done.countDown();
            }
        };
        long end = System.currentTimeMillis() + 20000;
        // The indicator is hidden right after the callback returns, so both are waited for.
        while ((outcome.done.getCount() > 0 || hidden.get() < shown.get()) && System.currentTimeMillis() < end) {
            // Callbacks and the indicator run on the main looper, which Robolectric advances only
            // when idled, so the loop idles it and waits 20 ms between checks, for up to 20
            // seconds.
            ShadowLooper.idleMainLooper();
            outcome.done.await(20, TimeUnit.MILLISECONDS);
        }
        assertEquals("callback not called", 0, outcome.done.getCount());
        // One more idle runs anything posted after the latch opened.
        ShadowLooper.idleMainLooper();
        return outcome;
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    @Test
    public void successDeliversTheBodyAndDecoratesTheRequest() throws Exception {
        server.enqueue(json(200, "{\"id\":5,\"name\":\"Asha\",\"createdOn\":86400000}"));

        Outcome outcome = signIn("Basic YTpi");

        assertEquals(5, outcome.user.id);
        assertEquals("Asha", outcome.user.name);
        RecordedRequest request = server.takeRequest();
        assertEquals("/rest/login", request.getRequestUrl().encodedPath());
        assertEquals("android", request.getRequestUrl().queryParameter("clientType"));
        // The fresh session is expected to send currentUserId 0.
        assertEquals("0", request.getRequestUrl().queryParameter("currentUserId"));
        assertEquals("Basic YTpi", request.getHeader("Authorization"));
        assertEquals(1, shown.get());
        assertEquals(1, hidden.get());
        // A finished call must leave no entry behind in the tracker.
        assertTrue(tracker.pendingCalls.isEmpty());
    }

    @Test
    public void errorBodiesBecomeCodeAndMessage() throws Exception {
        server.enqueue(json(401, "{\"code\":1004,\"message\":\"Wrong password\"}"));
        Outcome apiError = signIn("Basic YTpi");
        assertEquals(Integer.valueOf(1004), apiError.code);
        assertEquals("Wrong password", apiError.message);

        // A body that is not JSON keeps its text: code 10001 and a message built from the status
        // and the body.
        server.enqueue(new MockResponse().setResponseCode(502).setHeader("Content-Type", "text/html").setBody("Bad gateway"));
        Outcome plain = signIn("Basic YTpi");
        assertEquals(Integer.valueOf(10001), plain.code);
        assertEquals("Failed to connect with server.\nCode: 502\nMessage: Bad gateway", plain.message);

        server.enqueue(json(500, "{oops"));
        Outcome malformed = signIn("Basic YTpi");
        assertEquals(Integer.valueOf(10001), malformed.code);

        // An array is valid JSON but not an error object, so it falls through to code 0 and the
        // generic message.
        server.enqueue(json(500, "[1, 2]"));
        Outcome unreadable = signIn("Basic YTpi");
        assertEquals(Integer.valueOf(0), unreadable.code);
        assertEquals("Unknown error while getting data", unreadable.message);
        assertEquals(4, shown.get());
        assertEquals(4, hidden.get());
    }

    @Test
    public void droppedConnectionsAreRetriedThreeTimesThenReported() throws Exception {
        // Twelve disconnects leave enough queued responses for every attempt, since each attempt
        // uses one.
        for (int i = 0; i < 12; i++)
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));

        Outcome outcome = signIn("Basic YTpi");

        assertEquals(Integer.valueOf(0), outcome.code);
        assertTrue(outcome.message, outcome.message.toLowerCase().contains("unexpected end of stream"));
        assertNull(outcome.user);
        assertEquals(1, shown.get());
        assertEquals(1, hidden.get());
        assertTrue(tracker.pendingCalls.isEmpty());
        int firstTry = server.getRequestCount();
        // At least four requests means the first try plus three retries.
        assertTrue("retried: " + firstTry, firstTry >= 4);
    }

    @Test
    public void forbiddenWithoutAuthorizationIsSentAgainWithTheSavedToken() throws Exception {
        auth.setToken("Basic c2F2ZWQ=");
        server.enqueue(json(403, "{\"code\":403,\"message\":\"Forbidden\"}"));
        server.enqueue(json(200, "{\"id\":9}"));

        // A null token sends no Authorization header; the 403 then makes the client resend the
        // request with the token saved in auth.
        Outcome outcome = signIn(null);

        assertEquals(9, outcome.user.id);
        assertNull(server.takeRequest().getHeader("Authorization"));
        assertEquals("Basic c2F2ZWQ=", server.takeRequest().getHeader("Authorization"));
    }
}

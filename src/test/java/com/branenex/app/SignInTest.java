package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Base64;

import app.api.ApiSession;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("9800000001:secret".getBytes());
    private final MockWebServer server = new MockWebServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath().replaceAll("^/+", "");
                switch (path) {
                    case "rest/public/login":
                        return json(200, "{\"tokens\":{\"hint\":\"password\"}}");
                    case "rest/login":
                        return BASIC.equals(request.getHeader("Authorization"))
                                ? json(200, "{\"id\":1,\"loginId\":\"9800000001\",\"name\":\"Asha Rao\",\"modifiedOn\":1700000000000}")
                                : json(401, "{\"code\":1004,\"message\":\"Invalid login id or password\"}");
                    case "rest/login/auth/token":
                        return json(200, "{\"tokens\":{\"token\":\"t0k3n\"}}");
                    case "rest/societies/0/dashboard/mobile":
                        return json(200, "{\"userId\":1,\"societyId\":1,\"flatId\":11,\"flatNo\":\"A-101\",\"saveSociety\":true,"
                                + "\"society\":{\"id\":1,\"name\":\"Green Park Residency\"},"
                                + "\"permissions\":{\"memberType\":\"Resident\",\"permissions\":{\"societyId\":1,\"memberType\":\"Resident\"},\"features\":{}}}");
                    default:
                        return json(404, "{\"code\":404,\"message\":\"Not found\"}");
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ApiSession.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serviceUrl", server.url("/").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    @Test
    public void startsToSignInAndSignsInToTheDashboard() {
        app.launch(MainActivity.class);
        app.followTo(LoginActivity.class);
        assertTrue(app.visibleTexts().toString(), app.current.findViewById(R.id.next_button).isShown());

        app.signInHere("9800000001", "secret");
        MainActivity main = app.followTo(MainActivity.class);
        app.waitFor(() -> "Green Park Residency".contentEquals(((TextView) main.findViewById(android.R.id.text2)).getText()));

        assertEquals("Green Park Residency", ((TextView) main.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("$1", PreferenceManager.getDefaultSharedPreferences(main).getString("loginId", ""));
    }

    @Test
    public void wrongPasswordIsShownOnThePasswordField() {
        app.launch(MainActivity.class);
        LoginActivity login = app.signIn("9800000001", "wrong");
        EditText password = login.findViewById(R.id.password);

        app.waitFor(() -> password.getError() != null);

        assertEquals("Invalid Password", String.valueOf(password.getError()));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(login).getString("loginId", ""));
    }
}

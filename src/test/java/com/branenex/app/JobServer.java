package com.branenex.app;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import app.api.ApiSession;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The society's server as a job test answers it: MockWebServer on 127.0.0.1, answers by method
 * and path ("POST rest/societies/1/buildings", or a path alone for any method), the sign-in
 * answers for the user 9800000001 / secret, and every request it got. The app's serviceUrl
 * setting points at it once it is started. As a test's @Rule it is started before the test and
 * stopped after it.
 */
class JobServer extends Dispatcher implements TestRule {
    static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("9800000001:secret".getBytes());
    final MockWebServer server = new MockWebServer();
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();

    JobServer() {
        on("rest/public/login", "{\"tokens\":{\"hint\":\"password\"}}");
        on("rest/login/auth/token", "{\"tokens\":{\"token\":\"t0k3n\"}}");
        dashboard("Resident", "");
    }

    /**
     * Answers the dashboard of society 1, Green Park Residency, flat 11, for the member
     * type, with more SocietyPermissions fields as JSON members ("manageBills":2) or none.
     */
    JobServer dashboard(String memberType, String permissionFields) {
        return on("rest/societies/0/dashboard/mobile", "{\"userId\":1,\"societyId\":1,\"flatId\":11,\"flatNo\":\"A-101\",\"saveSociety\":true,"
                + "\"society\":{\"id\":1,\"name\":\"Green Park Residency\"},\"permissions\":{\"memberType\":\"" + memberType
                + "\",\"permissions\":{\"societyId\":1,\"memberType\":\"" + memberType + "\"" + (permissionFields.isEmpty() ? "" : "," + permissionFields)
                + "},\"features\":{}}}");
    }

    JobServer on(String methodAndPath, String json) {
        return on(methodAndPath, 200, json);
    }

    JobServer on(String methodAndPath, int code, String json) {
        answers.put(methodAndPath, new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json));
        return this;
    }

    JobServer on(String methodAndPath, MockResponse response) {
        answers.put(methodAndPath, response);
        return this;
    }

    void start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ApiSession.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serviceUrl", server.url("/").toString()).commit();
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                start();
                try {
                    test.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }

    /**
     * Ends the app's calls still under way and lets their answers reach the main thread within
     * this test, so that none lands in the next test's start, then stops the server. An answer
     * may start a call of its own (a chat's next page), which is ended in turn.
     */
    void stop() throws IOException {
        if (ApiSession.getInstance().client != null) {
            okhttp3.Dispatcher calls = ApiSession.getInstance().getHttpClient().dispatcher();
            long end = System.currentTimeMillis() + 5000;
            do {
                calls.cancelAll();
                while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < end)
                    Thread.yield();
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
            } while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < end);
        }
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = pathOf(request);
        if (path.equals("rest/login") && request.getMethod().equals("GET"))
            return BASIC.equals(request.getHeader("Authorization"))
                    ? json(200, "{\"id\":1,\"loginId\":\"9800000001\",\"name\":\"Asha Rao\",\"modifiedOn\":1700000000000}")
                    : json(401, "{\"code\":1004,\"message\":\"Invalid login id or password\"}");
        MockResponse answer = answers.get(request.getMethod() + " " + path);
        if (answer == null)
            answer = answers.get(path);
        return answer != null ? answer : json(404, "{\"code\":404,\"message\":\"Not found: " + path + "\"}");
    }

    /** The request's path without its leading slashes, as answers name it. */
    private static String pathOf(RecordedRequest request) {
        return request.getRequestUrl().encodedPath().replaceAll("^/+", "");
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** The requests got so far with that method and path. */
    List<RecordedRequest> sent(String method, String path) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests)
            if (request.getMethod().equals(method) && pathOf(request).equals(path))
                found.add(request);
        return found;
    }

    /** Answers the dashboard of society 1 for its Admin, with every permission and feature. */
    JobServer admin() {
        String granted = "\"canRead\":true,\"viewAllMembers\":true";
        for (String name : "viewAccounts manageExpenses approveExpenses manageLedger manageBills viewDirectory manageDirectory manageStaff manageSMS manageFlats viewFacilities manageFacilities viewNotices manageNotices viewHelpDesk manageHelpDesk manageVisitors viewVehicles manageVehicles viewDocuments manageDocuments manageInventory editSociety viewChat viewMeetings viewPolls markAttendance".split(" "))
            granted += ",\"" + name + "\":2";
        return dashboard("Admin", granted).features("\"societyId\":1,\"accounts\":true,\"documents\":true,\"payment\":true,\"facility\":true,\"vehicles\":true,\"parking\":true,"
                + "\"blocks\":true,\"staff\":true,\"visitor\":true,\"sms\":true,\"chat\":true,\"meetings\":true,\"polls\":true");
    }

    /** The dashboard answered now, with these SocietyFeatures fields ("meetings":true). */
    JobServer features(String featureFields) {
        String dashboard = answers.get("rest/societies/0/dashboard/mobile").getBody().readUtf8();
        return on("rest/societies/0/dashboard/mobile", dashboard.replace("\"features\":{}", "\"features\":{" + featureFields + "}"));
    }
}

/*
 * Runs voice calls between two screens in one process, caller and callee, which reach each other
 * only through the canned server and pushed messages. The offer goes out with the call POST, and
 * the answer with the answer POST. Candidates go out through addServer. Each step is relayed by
 * changing the call's GET route and pushing the matching notification type. The second test
 * follows a rejected call from the notification action through its pending intent to the started
 * service. setUp grants audio recording and gives the media player an empty media info, so tones
 * can play.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class IntercomTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Before
    public void setUp() {
        // Granted so the call screens are not held at a runtime permission request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The ring and busy tones play as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** A push message as the server sends it, handed to the app's messaging service. */
    static void push(String type, long addedBy, String title, String parcel) {
        Map<String, String> data = new HashMap<>();
        // Only the type, sender, title and parcel vary between calls; society 1, partial 0 and the
        // date are fixed.
        data.put("notificationType", type);
        data.put("societyId", "1");
        data.put("addedBy", String.valueOf(addedBy));
        data.put("addedByName", "Ravi Kumar");
        data.put("title", title);
        data.put("message", title);
        data.put("partial", "0");
        data.put("addedDate", "1700000000000");
        JsonObject body = new JsonObject();
        // The parcel is JSON text stored as a string inside the body object, so it is encoded
        // twice.
        body.addProperty("parcel", parcel);
        data.put("body", body.toString());
        // setupService creates the real service and its onMessageReceived is called directly.
        Robolectric.setupService(FirebaseNotificationService.class).onMessageReceived(new RemoteMessage.Builder("1@fcm").setData(data).build());
    }

    /** Runs the command that the app last asked the service for, as the system does. */
    static void runStartedService(Class<? extends android.app.Service> service) {
        Intent started;
        // Pops started-service intents until one names the given class, skipping those meant for
        // other services.
        do
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(service.getName()));
        // Creates the service with that intent and runs onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    /**
     * Finds the action by its title; a missing action fails the test, naming that title.
     */
    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions)
            if (title.contentEquals(action.title))
                return action;
        throw new AssertionError("no " + title + " action");
    }

    @Test
    public void aResidentCallsAFlatAndTheCallIsAnsweredThroughTheServer() throws Exception {
        // Routes for the whole call: placing it, the answer, the candidates, the hang-up and the
        // contact's thumbnail.
        server.on("GET rest/societies/1/intercom/contacts", "[{\"name\":\"Ravi Kumar\",\"userId\":2,\"description\":\"B-202\",\"societyId\":1,\"flatId\":12}]")
                .on("POST rest/societies/1/intercom/call", "{\"id\":5,\"societyId\":1,\"callerId\":1,\"receiverId\":2,\"receiverSocietyId\":1,\"receiverName\":\"Ravi Kumar\",\"receiverDetails\":\"B-202\",\"state\":0}")
                .on("POST rest/societies/1/intercom/5/answer", "{\"id\":5,\"societyId\":1,\"state\":1}")
                .on("POST rest/societies/1/intercom/5/addServer", "{}")
                .on("DELETE rest/societies/1/intercom/5", "{}")
                .on("rest/users/2/photo/thumbnail", new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))));
        app.signInToDashboard();
        IntercomActivity intercom = (IntercomActivity) app.openDrawer(R.id.intercom);
        ListView contacts = intercom.findViewById(android.R.id.list);
        app.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
        // performClick returns true only when a listener is set, so this also proves the call
        // button is wired.
        assertTrue(contacts.getAdapter().getView(0, null, contacts).findViewById(android.R.id.button1).performClick());
        CallerActivity caller = (CallerActivity) app.follow();

        JsonObject offer = app.sentJson(server, "POST", "rest/societies/1/intercom/call", 1);
        // callId becomes 5 from the call POST's reply.
        app.waitFor(() -> org.robolectric.util.ReflectionHelpers.<Long>getField(caller, "callId") == 5);
        // The descriptor is itself JSON text; its value1 marks it as an offer.
        JsonObject offerSdp = JsonParser.parseString(offer.get("descriptor").getAsString()).getAsJsonObject();
        assertEquals("offer", offerSdp.get("value1").getAsString());
        assertEquals(2, offer.getAsJsonObject("call").get("receiverId").getAsLong());

        // The callee's phone: the server rings it with the call and hands it the offer.
        server.on("GET rest/societies/1/intercom/5", "{\"call\":{\"id\":5,\"societyId\":1,\"callerId\":2,\"receiverId\":1,\"receiverSocietyId\":1},\"descriptor\":" + offer.get("descriptor") + "}");
        // In this push the ids are swapped, caller 2 and receiver 1, so this device is the one
        // being called.
        push("VoiceCall", 2, "Ravi Kumar is calling", "{\"id\":5,\"societyId\":1,\"callerId\":2,\"callerName\":\"Ravi Kumar\",\"callerDetails\":\"B-202\",\"receiverId\":1,\"receiverSocietyId\":1}");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The ringing notification is tagged "intercom" plus the call id, with the call id as its
        // number: intercom5 and 5.
        app.waitFor(() -> Shadows.shadowOf(notifications).getNotification("intercom5", 5) != null);
        Notification ringing = Shadows.shadowOf(notifications).getNotification("intercom5", 5);
        // The Answer action's saved intent is used to build the callee screen directly.
        Intent answer = Shadows.shadowOf(action(ringing, "Answer").actionIntent).getSavedIntent();
        CalleeActivity callee = Robolectric.buildActivity(CalleeActivity.class, answer).setup().get();

        JsonObject answered = app.sentJson(server, "POST", "rest/societies/1/intercom/5/answer", 1);
        JsonObject answerSdp = JsonParser.parseString(answered.get("descriptor").getAsString()).getAsJsonObject();
        // The callee's descriptor is marked as an answer.
        assertEquals("answer", answerSdp.get("value1").getAsString());

        // The caller hears of the answer, reads it from the server and sends its candidate.
        server.on("GET rest/societies/1/intercom/5", "{\"call\":{\"id\":5,\"societyId\":1},\"descriptor\":" + answered.get("descriptor") + "}");
        // The AnswerCall push makes the caller re-read call 5, now carrying the answer, after
        // which it posts its first candidate.
        push("AnswerCall", 2, "Call answered", "{\"id\":5,\"societyId\":1}");
        JsonObject callerCandidate = app.sentJson(server, "POST", "rest/societies/1/intercom/5/addServer", 1);
        assertTrue(callerCandidate.get("sdp").getAsString().startsWith("candidate:"));

        // The callee gets that candidate from the server, connects and sends its own.
        callerCandidate.addProperty("callId", 5);
        // callId is added so the callee knows which call the candidate belongs to; the callee then
        // posts its own candidate, the second addServer request.
        push("CallServer", 2, "", callerCandidate.toString());
        app.sentJson(server, "POST", "rest/societies/1/intercom/5/addServer", 2);
        app.waitFor(() -> "Connected".contentEquals(((TextView) callee.findViewById(R.id.status)).getText()));
        assertEquals("Connected", ((TextView) callee.findViewById(R.id.status)).getText().toString());

        // The driver moves to the caller so the tap on icon1 ends its side; that sends the DELETE
        // and finishes the screen.
        app.current = caller;
        app.tap(android.R.id.icon1);
        app.waitFor(() -> caller.isFinishing());
        assertFalse(server.sent("DELETE", "rest/societies/1/intercom/5").isEmpty());
        assertTrue(caller.isFinishing());
        // The callee finishes only on the DisconnectCall push.
        push("DisconnectCall", 2, "Call ended", "{\"id\":5,\"societyId\":1}");
        app.waitFor(callee::isFinishing);
        assertTrue(callee.isFinishing());
    }

    @Test
    public void aCallRejectedFromItsNotificationIsEndedOnTheServer() throws Exception {
        server.on("DELETE rest/societies/1/intercom/6", "{}")
                .on("rest/users/2/photo/thumbnail", new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="))));
        app.signInToDashboard();
        push("VoiceCall", 2, "Ravi Kumar is calling", "{\"id\":6,\"societyId\":1,\"callerId\":2,\"callerName\":\"Ravi Kumar\",\"callerDetails\":\"B-202\",\"receiverId\":1,\"receiverSocietyId\":1}");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        app.waitFor(() -> Shadows.shadowOf(notifications).getNotification("intercom6", 6) != null);
        Notification.Action reject = action(Shadows.shadowOf(notifications).getNotification("intercom6", 6), "Reject");
        // The Reject action's icon resource must resolve to a drawable.
        assertTrue(RuntimeEnvironment.getApplication().getResources().getDrawable(reject.getIcon().getResId(), null) != null);
        reject.actionIntent.send();
        // Idling the main looper lets the sent intent be handled, which starts the service run
        // next.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        runStartedService(VisitorApprovalService.class);

        app.waitFor(() -> !server.sent("DELETE", "rest/societies/1/intercom/6").isEmpty());
        // Exactly one DELETE: rejecting once must end the call once.
        assertEquals(1, server.sent("DELETE", "rest/societies/1/intercom/6").size());
    }
}

/*
 * Covers sending messages: a template SMS to all members, a reply typed into a chat notification,
 * a resident's chat post and an admin creating chat groups. Each test registers JobServer answers
 * for the screens it visits, drives the UI through AppDriver and inspects the JSON body of the
 * recorded POST. The notification test bypasses the screens: it fires the reply PendingIntent with
 * RemoteInput results and then runs the service that the reply started.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Test
    public void anAdminSendsATemplateSmsToAllMembers() {
        // Template 4 has one token, "notice", whose typed value replaces {notice} in the message.
        // The cost answer lets the send step go ahead before the final POST.
        server.admin()
                .on("GET rest/societies/1/sms/templates", "[{\"id\":4,\"societyId\":1,\"template\":\"Dear residents, {notice}\"}]")
                .on("GET rest/societies/1/sms/templates/4", "{\"id\":4,\"societyId\":1,\"template\":\"Dear residents, {notice}\",\"tokens\":[{\"name\":\"notice\",\"value\":\"\",\"type\":0}]}")
                .on("POST rest/societies/1/sms/cost", "{\"messageCost\":1,\"availableSms\":-1,\"totalCost\":40}")
                .on("POST rest/societies/1/sms", "{\"message\":\"Dear residents, lift repair today\",\"smsCount\":40}");
        app.signInToDashboard();
        app.openDrawer(R.id.nav_sms);
        app.tap(R.id.add_sms);
        SocietySmsActivity sms = (SocietySmsActivity) app.follow();
        ListView templates = sms.findViewById(android.R.id.list);
        // Tapping the first template fetches template 4. Its token inputs are then built as
        // children of the text2 container.
        app.tapRow(templates, 0);
        // The token rows exist only after template 4 arrives, so the test waits for the first
        // child before typing into it.
        app.waitFor(() -> sms.findViewById(android.R.id.text2) instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) sms.findViewById(android.R.id.text2)).getChildCount() > 0);
        ((TextView) ((android.view.ViewGroup) sms.findViewById(android.R.id.text2)).getChildAt(0).findViewById(android.R.id.text2)).setText("lift repair today");
        app.tap(R.id.recipients);
        // The all-members choice must be visible after tapping Recipients, or tapping it would act
        // on a hidden view.
        assertTrue(sms.findViewById(R.id.allMembers).isShown());
        app.tap(R.id.allMembers);
        app.tap(R.id.sendMessage);

        JsonObject sent = app.sentJson(server, "POST", "rest/societies/1/sms", 1);
        // Choosing all members yields a single recipient of targetType 1.
        assertEquals(1, sent.getAsJsonArray("recipients").get(0).getAsJsonObject().get("targetType").getAsInt());
        // The message is the template with {notice} replaced by the text typed into the token row.
        assertEquals("Dear residents, lift repair today", sent.get("message").getAsString());
    }

    @Test
    public void aReplyTypedOnAChatNotificationIsPostedToItsGroup() throws Exception {
        server.on("POST rest/chat/21/messages", "{\"id\":91,\"groupId\":21,\"societyId\":1,\"message\":\"On my way\",\"addedBy\":1,\"addedByName\":\"Asha Rao\",\"addedDate\":1700000060000}");
        app.signInToDashboard();
        // The user leaves the app, as BranenexApplication records when its last screen stops.
        NotificationDispatcher.getInstance().setEnabled(false);
        // This push is for group 21. The app posts its notification under tag "ChatGroup21" with
        // id 21, which is how it is found just below.
        IntercomTest.push("Chat", 2, "Ravi Kumar", "{\"id\":90,\"groupId\":21,\"societyId\":1,\"message\":\"Lift is fixed\",\"addedBy\":2,\"addedByName\":\"Ravi Kumar\",\"addedDate\":1700000000000}");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification chat = Shadows.shadowOf(notifications).getNotification("ChatGroup21", 21);
        // The reply is the notification's first action, and it carries the RemoteInput being
        // filled.
        Notification.Action reply = chat.actions[0];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("chat_reply", "On my way");
        // The text goes under the key "chat_reply". That key must match the action's RemoteInput,
        // or the app reads no reply.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        // The PendingIntent is fired with the filled intent, as the system does when the user
        // sends a reply from the notification.
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, typed);
        // The main looper is idled to deliver the intent before the service the reply started is
        // run, and that service sends the POST.
        ShadowLooper.idleMainLooper();
        IntercomTest.runStartedService(VisitorApprovalService.class);

        JsonObject sent = app.sentJson(server, "POST", "rest/chat/21/messages", 1);
        assertEquals("On my way", sent.get("message").getAsString());
        // groupId must be the notification's group, 21, not one taken from any open screen.
        assertEquals(21, sent.get("groupId").getAsLong());
    }

    @Test
    public void aResidentPostsAMessageInTheSocietyChat() {
        // Only viewChat is granted here, as the least a resident needs to reach the chat.
        server.dashboard("Resident", "\"viewChat\":2")
                .on("GET rest/societies/1/chat", "[{\"id\":21,\"groupType\":0,\"title\":\"Green Park\",\"societyId\":1,\"visible\":true,\"subscribed\":true,\"createdDate\":1700000000000,\"modifiedOn\":1700000000000}]")
                .on("GET rest/societies/1/chat/21", "{\"id\":21,\"groupType\":0,\"title\":\"Green Park\",\"societyId\":1,\"visible\":true,\"subscribed\":true}")
                .on("GET rest/chat/21/messages", "[]")
                .on("POST rest/chat/21/messages", "{\"id\":92,\"groupId\":21,\"societyId\":1,\"message\":\"Lift is fixed\",\"addedBy\":1,\"addedByName\":\"Asha Rao\",\"addedDate\":1700000060000}");
        // This must follow dashboard, which resets features to empty.
        server.features("\"chat\":true");
        app.signInToDashboard();
        app.tap(R.id.chat);
        ChatActivity chat = (ChatActivity) app.follow();
        ListView groups = chat.findViewById(R.id.chat_group_list);
        // The wait is for more than one row rather than any adapter, although the server answers a
        // single group, so the list is fully built before the tap.
        app.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > 1);
        // Position 0 is the society group 21, whose messages answer is an empty list.
        groups.performItemClick(null, 0, 0);
        app.follow();
        // The send button is waited on until it is enabled, so the typed text is not lost on a
        // screen still loading.
        app.waitFor(() -> app.current.findViewById(R.id.buttonSend) != null && app.current.findViewById(R.id.buttonSend).isEnabled());
        app.type(R.id.discussion_message, "Lift is fixed");
        app.tap(R.id.buttonSend);

        JsonObject sent = app.sentJson(server, "POST", "rest/chat/21/messages", 1);
        assertEquals("Lift is fixed", sent.get("message").getAsString());
    }

    @Test
    public void aManagerCreatesChatGroupsForABlockAndForTheFlatOwners() {
        server.admin()
                .on("GET rest/societies/1/chat", "[{\"id\":21,\"groupType\":0,\"title\":\"Green Park\",\"societyId\":1,\"visible\":true,\"subscribed\":true,\"createdDate\":1700000000000,\"modifiedOn\":1700000000000}]")
                .on("GET rest/chat/21/messages", "[]")
                .on("GET rest/societies/1/buildings", "[{\"id\":5,\"societyId\":1,\"name\":\"Tower B\",\"shortName\":\"B\",\"floors\":7,\"buildingNumber\":2,\"addedDate\":1700000000000,\"modifiedDate\":1700000000000}]")
                .on("POST rest/societies/1/chat", "{\"id\":22,\"groupType\":2,\"title\":\"Tower B Members\",\"societyId\":1,\"visible\":true}");
        // This taps the chat button inside actionView on the activity returned by
        // signInToDashboard, rather than a top-level chat view.
        app.signInToDashboard().findViewById(R.id.actionView).findViewById(R.id.chat).performClick();
        ChatActivity chat = app.followTo(ChatActivity.class);
        app.waitFor(() -> chat.findViewById(R.id.fabAdd) != null);

        app.tap(R.id.fabAdd);
        DialogFragment create = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("AddChatGroupNameDialog");
        // The progress bar must stay hidden until Save, so that it can show an actual save in
        // progress.
        assertFalse("no progress before Save", create.getDialog().findViewById(R.id.progressBar).isShown());
        // Picking "Members of a Block" opens the building picker dialog tagged "blockPicker".
        AppDriver.pick(create.getDialog().findViewById(android.R.id.list), "Members of a Block");
        DialogFragment blocks = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("blockPicker");
        app.tapRow(blocks.getDialog().getWindow().getDecorView(), R.id.buildingList, "Tower B");
        create.getDialog().findViewById(R.id.save).performClick();
        // The first group's body is captured before the second Save, so the bodies can be told
        // apart by count.
        JsonObject block = app.sentJson(server, "POST", "rest/societies/1/chat", 1);
        // The dialog must be gone before fabAdd is tapped again, so that the tag lookup finds the
        // new dialog and not the dismissed one.
        app.waitFor(() -> !create.isAdded());

        app.tap(R.id.fabAdd);
        DialogFragment owners = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("AddChatGroupNameDialog");
        AppDriver.pick(owners.getDialog().findViewById(android.R.id.list), "All Flat Owners");
        owners.getDialog().findViewById(R.id.save).performClick();
        // A count of 2 waits for the second POST and returns its body.
        JsonObject flatOwners = app.sentJson(server, "POST", "rest/societies/1/chat", 2);

        assertEquals(2, block.get("groupType").getAsInt());
        // The chosen building's id 5 travels in flatId.
        assertEquals(5, block.get("flatId").getAsLong());
        // Flat owners are sent as groupType 4 with the choice's label as title, and the block
        // group as groupType 2.
        assertEquals(4, flatOwners.get("groupType").getAsInt());
        assertEquals("All Flat Owners", flatOwners.get("title").getAsString());
    }
}

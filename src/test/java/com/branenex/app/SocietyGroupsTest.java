/*
 * Checks the society chat's Groups tab: an admin adds a group and posts in a group's chat, and a
 * resident sees the groups without the add button. Both tests use openGroups, which leaves the
 * driver on ChatActivity with the group list loaded.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SocietyGroupsTest {
    /**
     * One group, id 11, whose chat is group 24; its second member belongs to society 2.
     */
    private static final String COMMITTEE = "{\"id\":11,\"societyId\":1,\"groupName\":\"Committee\",\"subscribed\":true,\"chatGroupId\":24,"
            + "\"members\":[{\"id\":241,\"societyId\":1,\"groupId\":11,\"admin\":true},{\"id\":242,\"societyId\":2,\"groupId\":11,\"admin\":false}]}";
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    /** Taps the dashboard's Chat tile and the society chat's Groups tab; answers the groups' list, once loaded. */
    private ListView openGroups(View chatTile) {
        // Registered before the click so that the list's first load receives the group.
        server.on("GET rest/societies/1/groups", "[" + COMMITTEE + "]");
        chatTile.performClick();
        // Idling the main looper runs the click's posted work, so the chat activity has started
        // before follow reads it; the same holds after the tab is selected.
        ShadowLooper.idleMainLooper();
        ChatActivity chat = (ChatActivity) app.follow();
        ((TabLayout) chat.findViewById(R.id.tabs)).getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        ListView groups = chat.findViewById(R.id.society_group_list);
        // The adapter count includes the list's footer views, so a loaded group shows as a count
        // above them.
        app.waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > groups.getFooterViewsCount());
        return groups;
    }

    @Test
    public void anAdminAddsAGroupAndPostsInAGroupsChat() {
        server.admin()
                .on("POST rest/societies/1/groups", "{\"id\":12,\"societyId\":1,\"groupName\":\"Festival committee\",\"chatGroupId\":25,\"members\":[]}")
                .on("GET rest/societies/2", "{\"id\":2,\"name\":\"Lake View Towers\"}")
                .on("GET rest/chat/24/messages", "[]")
                .on("POST rest/chat/24/messages", "{\"id\":243,\"groupId\":24,\"societyId\":1,\"message\":\"Agenda: parking\",\"addedBy\":1,\"addedByName\":\"Asha Rao\",\"addedDate\":1700000060000}");
        MainActivity main = app.signInToDashboard();
        ListView groups = openGroups(main.findViewById(R.id.actionView).findViewById(R.id.chat));
        // Kept because the group form becomes the current screen, and the driver must be set back
        // to the chat before its list is tapped.
        ChatActivity chat = (ChatActivity) app.current;

        app.tap(R.id.fabAdd);
        app.follow();
        // Saving with an empty name must set the required-field error on groupName.
        app.menu(R.id.action_save);
        assertEquals(app.current.getString(R.string.error_field_required), ((TextView) app.current.findViewById(R.id.groupName)).getError().toString());
        app.type(R.id.groupName, "Festival committee");
        app.menu(R.id.action_save);
        assertEquals("Festival committee", app.sentJson(server, "POST", "rest/societies/1/groups", 1).get("groupName").getAsString());

        app.current = chat;
        app.tapRow(groups, 0);
        SocietyGroupChatActivity groupChat = (SocietyGroupChatActivity) app.follow();
        app.waitFor(() -> groupChat.findViewById(R.id.buttonSend) != null && groupChat.findViewById(R.id.buttonSend).isEnabled());
        app.type(R.id.discussion_message, "Agenda: parking");
        app.tap(R.id.buttonSend);
        // Messages go to the group's chatGroupId 24, not to its id 11.
        assertEquals("Agenda: parking", app.sentJson(server, "POST", "rest/chat/24/messages", 1).get("message").getAsString());
    }

    @Test
    public void aResidentSeesTheGroupsWithoutTheAddButton() {
        // A resident with viewChat 2 and the chat feature finds the Chat tile directly on the main
        // screen, not inside actionView as the admin does.
        server.dashboard("Resident", "\"viewChat\":2").features("\"chat\":true");
        MainActivity main = app.signInToDashboard();
        ListView groups = openGroups(main.findViewById(R.id.chat));

        assertEquals(1, groups.getAdapter().getCount());
        assertFalse(app.current.findViewById(R.id.fabAdd).isShown());
    }
}

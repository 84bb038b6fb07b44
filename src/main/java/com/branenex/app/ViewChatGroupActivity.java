/*
 * Shows one chat group. onCreate reads the group, society and permission extras, hosts a
 * ChatFragment for the messages, and sets a RESULT_OK result that carries the group id. The
 * options menu drives the rest: onCreateOptionsMenu stores the menu and only then calls
 * loadChatGroup, whose callbacks set which subscribe/unsubscribe item is visible and the toolbar
 * subtitle. Selecting either item calls changeSubscription. On success it updates the same items
 * through setSubscribedState, which also sends a local broadcast with code 25. The activity also
 * serves as the ChatFragment listener, giving it the group id and passing its messages to the
 * shared ErrorHandler.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiCallback;
import app.api.ChatService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.ChatGroup;
import com.branenex.model.ResourceState;

import retrofit2.Call;

public class ViewChatGroupActivity extends BaseActivity implements ChatFragment.ChatFragmentListener {

    private long groupId;
    private String chatGroupTitle;
    private ErrorHandler errorHandler;
    private long societyId;
    private Toolbar toolbar;
    /**
     * Taken from the canManage extra, which defaults to false when absent; its only use is
     * deciding whether the settings item is made visible.
     */
    private boolean canManage;
    /**
     * Captured in onCreateOptionsMenu. setSubscribedState and the subscription callbacks
     * dereference it, so they depend on the menu having been created first.
     */
    private Menu menu;

    /**
     * Shows only the menu action that reverses the new state, confirms the change with a toast and
     * the toolbar subtitle, then sends a local broadcast of an "action" intent with code 25 so
     * other listeners can react.
     */
    private void setSubscribedState(boolean subscribed) {

        if (subscribed) {
            menu.findItem(R.id.action_subscribe).setVisible(false);
            menu.findItem(R.id.action_unsubscribe).setVisible(true);

            Toast.makeText(this, "Chat group subscribed", Toast.LENGTH_SHORT).show();
            toolbar.setSubtitle("Notifications are enabled");
        } else {
            menu.findItem(R.id.action_subscribe).setVisible(true);
            menu.findItem(R.id.action_unsubscribe).setVisible(false);

            Toast.makeText(this, "Chat group un-subscribed", Toast.LENGTH_SHORT).show();

            toolbar.setSubtitle("Notifications are disabled");
        }

        Intent intent = new Intent("action");
        intent.putExtra("code", 25);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Fetches the group. The server title is used only when the launch intent gave no title. When
     * the group reports needSubscribe, a second request reads the current subscription: success
     * means subscribed, status 10003 means not subscribed, and any other error is shown.
     */
    private void loadChatGroup() {

        ChatService api = initState().retrofit.create(ChatService.class);
        Call<ChatGroup> call = api.getChatGroup(societyId, groupId);
        new ApiCallback<ChatGroup>(call, initState(), this) {
            @Override
            public void onSuccess(ChatGroup response) {
                if (response != null) {
                    if (chatGroupTitle == null || chatGroupTitle.isEmpty())
                        setTitle(response.title);
                    if (response.needSubscribe) {
                        Call<ResourceState> callSub = api.getChatSubscription(societyId, groupId);
                        new ApiCallback<ResourceState>(callSub, initState(), null) {
                            @Override
                            public void onSuccess(ResourceState response) {
                                menu.findItem(R.id.action_subscribe).setVisible(false);
                                menu.findItem(R.id.action_unsubscribe).setVisible(true);
                                toolbar.setSubtitle("Notifications are enabled");
                            }

                            @Override
                            public void onError(int statusCode, String error) {
                                // Status 10003 is not reported as an error; it puts the menu and
                                // subtitle into the unsubscribed state instead.
                                if (statusCode == 10003) {

                                    menu.findItem(R.id.action_subscribe).setVisible(true);
                                    menu.findItem(R.id.action_unsubscribe).setVisible(false);
                                    toolbar.setSubtitle("Notifications are disabled");
                                } else {
                                    errorHandler.showError(error);
                                }
                            }
                        };
                    }
                }
            }
        };
    }

    /**
     * The UI is updated only after the server accepts the change, so a failed request leaves the
     * menu as it was. The flag passed to setChatSubscription is the inverse of subscribe; for
     * example, subscribe=true sends false.
     */
    private void changeSubscription(final boolean subscribe) {
        ChatService api = initState().retrofit.create(ChatService.class);
        Call<ResourceState> call = api.setChatSubscription(societyId, groupId, !subscribe);
        new ApiCallback<ResourceState>(call, initState(), this) {
            @Override
            public void onSuccess(ResourceState response) {
                setSubscribedState(subscribe);
            }

            @Override
            public void onError(int statusCode, String error) {
                errorHandler.showError(error);
            }
        };
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Acts only on code 25 broadcasts whose operation is "manage" (case-insensitive) and that
        // carry a group; the group's title replaces the current title.
        if (code == 25) {
            String operation = intent.getStringExtra("operation");
            if (operation != null && operation.equalsIgnoreCase("manage")) {
                ChatGroup chatGroup = (ChatGroup) intent.getSerializableExtra("group");
                if (chatGroup != null) {
                    setTitle(chatGroup.title);
                }
            }
        }

    }

    @Override
    public void showMessage(String error) {
        errorHandler.showError(error);
    }

    @Override
    public String getUserName(long userId) {
        return null;
    }

    @Override
    public long getGroupId() {
        return groupId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Missing ids default to 0.
        groupId = intent.getLongExtra("chatGroupId", 0);
        societyId = intent.getLongExtra("societyId", 0);
        canManage = intent.getBooleanExtra("canManage", false);
        setContentView(R.layout.activity_view_chat_group);

        this.chatGroupTitle = intent.getStringExtra("chatGroupTitle");
        // With no title extra, the title is filled in later from loadChatGroup's response.
        if (chatGroupTitle != null) {
            setTitle(chatGroupTitle);
        }

        new NotificationStore(this).deleteByTargetAndGroup(societyId, groupId);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(R.id.chatgroup_fragment_container, ChatFragment.newInstance(societyId, groupId, false));
        fragmentTransaction.commit();

        errorHandler = new ErrorHandler(this);

        // The result is set at creation, so a caller that started this activity for a result
        // receives the group id however the screen is closed.
        Intent result = new Intent();
        result.putExtra("chatGroupId", groupId);
        setResult(RESULT_OK, result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat_group, menu);
        // Stored before loadChatGroup runs, because that method's callbacks change items in this
        // menu.
        this.menu = menu;
        // Settings is only ever made visible here; without canManage it keeps the visibility the
        // menu resource gives it.
        if (canManage) {
            menu.findItem(R.id.action_settings).setVisible(true);
        }
        loadChatGroup();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_subscribe) {
            changeSubscription(true);
            return true;
        }

        if (id == R.id.action_unsubscribe) {
            changeSubscription(false);
            return true;
        }

        if (id == R.id.action_settings) {
            // The management screen receives the id under the key "groupId", not "chatGroupId" as
            // this activity received it.
            Intent intent = new Intent(this, ManageChatGroup.class);
            intent.putExtra("groupId", groupId);
            intent.putExtra("societyId", societyId);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}

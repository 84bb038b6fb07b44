/*
 * Shows one society group's chat and lets the user open its details, leave the group, or switch
 * its subscription. onCreate restores the group, society id and subscription flag from the intent,
 * or from saved state when present. It then looks up every member society's name. The ChatFragment
 * is added only after those lookups finish, and getUserName serves the names to it. Subscribing,
 * unsubscribing and leaving each go through an API call; success updates the menu or finishes the
 * screen and sends a local code-29 broadcast. onBroadcastReceived swaps in any group carried by
 * such a broadcast and closes the chat when that group has no members.
 */
package com.branenex.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiCallback;
import app.api.ChatService;
import app.callback.TaskCallback;

import com.branenex.model.ResourceState;
import com.branenex.model.SocietyGroup;
import com.branenex.model.SocietyGroupMembership;

import retrofit2.Call;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SocietyGroupChatActivity extends BaseActivity implements ChatFragment.ChatFragmentListener {
    private SocietyGroup        group;
    private ErrorHandler      messageHelper;
    private long                societyId;
    /**
     * Decides which of the subscribe and unsubscribe items is visible; kept across recreation in
     * saved state.
     */
    private boolean             subscribed;
    private Menu                optionsMenu;
    /**
     * Starts true and is cleared in onCreate when the society's permissions allow managing; while
     * true, the leave-group item is hidden.
     */
    private boolean cannotManage = true;
    /**
     * Member-name lookups not yet finished in loadGroupNames; the chat fragment is added once it
     * reaches zero.
     */
    private int pendingMemberLookups;

    // Society names keyed by society id.
    private final LongSparseArray<String> groupNames = new LongSparseArray<>();
    
    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // Only code 29 is acted on. A code-29 broadcast without a group extra, as sent by this
        // class's subscription and leave paths, changes nothing here.
        if (code == 29) {
            SocietyGroup group = (SocietyGroup) intent.getSerializableExtra("group");
            if (group != null) {
                this.group = group;
                if (group.members.isEmpty()) {
                    finish();
                }
            }
        }
    }
    
    @Override
    public void showMessage(String message) {
        messageHelper.showError(message);
    }
    
    @Override
    public long getGroupId() {
        // The chat id, not group.id, which the membership REST paths use.
        return group.chatGroupId;
    }
    
    @Override
    public String getUserName(long groupId) {
        // Looks the argument up in groupNames, which loadGroupNames keys by member society id; an
        // id never stored gives null.
        return groupNames.get(groupId);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_group_chat);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        group = (SocietyGroup) intent.getSerializableExtra("societyGroup");
        societyId = intent.getLongExtra("societyId", 0);
        subscribed = intent.getBooleanExtra("subscribed", false);
        
        // Saved state wins over the intent, so a recreated screen keeps the group last received by
        // broadcast and the subscription last set.
        if (savedInstanceState != null) {
            group = (SocietyGroup) savedInstanceState.getSerializable("societyGroup");
            societyId = savedInstanceState.getLong("societyId", 0);
            subscribed = savedInstanceState.getBoolean("subscribed", false);
        }
        
        setTitle(group.groupName);
        View view = findViewById(R.id.content_society_group_chat);
        messageHelper = new ErrorHandler(view);
        if (SessionHelper.getPermissions(this, societyId).permissions.canManage()) {
            cannotManage = false;
        }
        // The chat fragment is added only after these lookups finish, so getUserName can answer
        // for every member.
        loadGroupNames();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_society_group_chat, menu);
        // Kept so updateSubscription can flip the items after its API call returns.
        optionsMenu = menu;
        if (cannotManage) {
            // Only the leave-group item is hidden for users without manage rights; every other
            // item keeps its visibility.
            for (int i = 0, size = menu.size(); i < size; i++) {
                MenuItem menuItem = menu.getItem(i);
                final int itemId = menuItem.getItemId();
                if (itemId == R.id.action_leave_group) {
                    menu.getItem(i).setVisible(false);
                }
            }
        }
        // Exactly one of subscribe and unsubscribe is shown, matching the current flag.
        if (subscribed) {
            optionsMenu.findItem(R.id.action_subscribe).setVisible(false);
            optionsMenu.findItem(R.id.action_unsubscribe).setVisible(true);
        } else {
            optionsMenu.findItem(R.id.action_subscribe).setVisible(true);
            optionsMenu.findItem(R.id.action_unsubscribe).setVisible(false);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_details) {
            openDetails();
            return true;
        } else if (id == R.id.action_leave_group) {
            confirmLeaveGroup();
            return true;
        } else if (id == R.id.action_subscribe) {
            changeSubscription(true);
            return true;
        } else if (id == R.id.action_unsubscribe) {
            changeSubscription(false);
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same keys onCreate reads back, including the current group.
        if (group != null) {
            outState.putSerializable("societyGroup", group);
        }
        outState.putLong("societyId", societyId);
        outState.putBoolean("subscribed", subscribed);
        super.onSaveInstanceState(outState);
    }
    
    private void openDetails() {
        Intent intent = new Intent(this, SocietyGroupDetailsActivity.class);
        // Uses the extra keys SocietyGroupDetailsActivity.onCreate reads.
        intent.putExtra("societyGroup", group);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }
    
    private void changeSubscription(final boolean subscribe) {
        ChatService chatService = initState().loadingDialog.createService(ChatService.class);
        // The API flag asks for unsubscribing, so it is the inverse: subscribe true sends false.
        boolean unSubscribe = !subscribe;
        Call<ResourceState> call = chatService.setChatSubscription(societyId, group.chatGroupId, unSubscribe);
        new ApiCallback<ResourceState>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                messageHelper.showError(message);
            }
            
            @Override
            public void onSuccess(ResourceState serverResponse) {
                // The flag and menu change only after the server confirms; on error both stay as
                // they were.
                updateSubscription(subscribe);
            }
        };
    }
    
    private void updateSubscription(boolean subscribe) {
        this.subscribed = subscribe;
        if (subscribe) {
            optionsMenu.findItem(R.id.action_subscribe).setVisible(false);
            optionsMenu.findItem(R.id.action_unsubscribe).setVisible(true);
            Toast.makeText(this, "Society group subscribed", Toast.LENGTH_SHORT).show();
        } else {
            optionsMenu.findItem(R.id.action_subscribe).setVisible(true);
            optionsMenu.findItem(R.id.action_unsubscribe).setVisible(false);
            Toast.makeText(this, "Society group un-subscribed", Toast.LENGTH_SHORT).show();
        }
        // No group extra is attached, so the broadcast only signals code 29.
        Intent intent = new Intent("action");
        intent.putExtra("code", 29);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
    
    private void confirmLeaveGroup() {
        final String message = "Are you sure you want to leave '" + group.groupName + "'?";
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).create();
        dialog.setTitle("Confirmation");
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The user's own membership is the first one whose society id equals this
                // activity's societyId.
                SocietyGroupMembership myMembership = null;
                for (SocietyGroupMembership membership : group.members) {
                    if (membership.societyId == societyId) {
                        myMembership = membership;
                        break;
                    }
                }
                // With no matching membership there is no id for the delete path, so an error is
                // shown instead of a request.
                if (myMembership == null) {
                    messageHelper.showError("Unexpected error. Please restart application");
                    return;
                }
                // Same path shape RemoveMemberListener builds for removing another member.
                String requestUrl = "rest/societies/" + societyId + "/groups/" + group.id + "/members/" + myMembership.id;
                new ApiTask(requestUrl, initState(), SocietyGroupChatActivity.this) {
                    @Override
                    protected void onError(int code, String message) {
                        messageHelper.showError(message);
                    }
                    
                    @Override
                    protected void onSuccess() {
                        Intent intent = new Intent("action");
                        intent.putExtra("code", 29);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        // Closes the chat after the broadcast, since the user has left the group.
                        finish();
                    }
                };
                
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do
            }
        });
        dialog.show();
    }

    private void loadGroupNames() {
        // Counts every member; each finished lookup decrements, whether it succeeded or failed.
        pendingMemberLookups = group.members.size();
        SocietyRepository repository = getSocietyDataLoader().getSocietyTable();
        for (final SocietyGroupMembership membership : group.members) {
            repository.fetchSocietyName(initState(), membership.societyId, new TaskCallback<String>() {
                @Override
                protected void onFail(int errorCode, String reason) {
                    // The error is shown and the name stays absent from groupNames, so getUserName
                    // returns null for that member.
                    messageHelper.showError(reason);
                    pendingMemberLookups--;
                    onComplete(null);
                }

                @Override
                protected void onSuccess(String result) {
                    // Writes to groupNames go under its lock.
                    synchronized (groupNames) {
                        groupNames.put(membership.societyId, result);
                    }
                    pendingMemberLookups--;
                    onComplete(result);
                }

                private void onComplete(String result) {
                    // onComplete runs after each finished lookup, but the fragment is added only
                    // once the last one brings the count to zero or below.
                    if (pendingMemberLookups <= 0) {
                        showChatFragment();
                    }
                }
            });
        }
    }

    private void showChatFragment() {
        // replace puts a new ChatFragment for this society and chat group into the content
        // container, in place of whatever it held.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_society_group_chat, ChatFragment.newInstance(societyId, group.chatGroupId, true));
        transaction.commit();
    }
}

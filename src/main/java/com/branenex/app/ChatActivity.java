package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.branenex.model.User;

import app.api.BillDataProvider;

/**
 * Society chat: hosts the chat group list of the society given by the "societyId" extra;
 * "canManage" lets the user create and delete groups.
 */
public class ChatActivity extends BaseActivity implements ChatGroupsFragment2.ChatGroupsListener {
    private long societyId;
    private ErrorHandler errorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_society_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Society Chat");
        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        boolean canManage = intent.getBooleanExtra("canManage", false);
        errorHandler = new ErrorHandler(this);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            User user = SessionHelper.loadUser(this);
            long userId = user != null ? user.id : 0;
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.chatContainer, ChatGroupsFragment2.newInstance(societyId, canManage, userId))
                    .commit();
        }
    }

    @Override
    public void showError(String error) {
        errorHandler.showError(error);
    }

    @Override
    public BillDataProvider getHostComponent() {
        return this;
    }

    /**
     * A flat's chat group was just created on the server; the cached apartments still carry no
     * group id for it, so they are dropped and read again on the next load.
     */
    @Override
    public void onChatGroupCreated(long groupId) {
        getSocietyDataLoader().getParkingTable().evictApartments(societyId);
    }
}

/*
 * Builds two tabs over one fragment container and swaps the container's fragment when the selected
 * tab changes: tab 0 shows a ChatGroupsFragment2 built from the society id, the manage flag and
 * the signed-in user's id, and tab 1 shows a SocietyGroupChatFragment. The activity also serves as
 * the listener for both fragments: it shows their errors through one ErrorHandler, hands itself
 * out as their BillDataProvider, and drops cached apartments when a group is created.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.branenex.model.User;
import com.google.android.material.tabs.TabLayout;

import app.api.BillDataProvider;

/**
 * Society chat: hosts the chat group list of the society given by the "societyId" extra and, on
 * its second tab, the society's groups; "canManage" lets the user create and delete chat groups.
 */
public class ChatActivity extends BaseActivity implements ChatGroupsFragment2.ChatGroupsListener,
        SocietyGroupChatFragment.GroupChatListener {
    /**
     * Read once from the intent extras; they default to 0 and false when absent.
     */
    private long societyId;
    private boolean canManage;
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
        canManage = intent.getBooleanExtra("canManage", false);
        errorHandler = new ErrorHandler(this);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.tab_flats));
        tabs.addTab(tabs.newTab().setText(R.string.tab_groups));
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // On a first start the container is filled directly: the first added tab is already
            // selected, and no listener is attached yet to react to it.
            showTab(0);
        } else if (getSupportFragmentManager().findFragmentById(R.id.chatContainer) instanceof SocietyGroupChatFragment) {
            // Selecting tab 1 here, before the listener is attached, moves the highlight to the
            // restored fragment without replacing it.
            tabs.getTabAt(1).select();
        }
        // Only a change of selection loads a fragment; reselecting the current tab keeps it as it
        // is.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /** Shows the flats' chat groups (tab 0) or the society's groups (tab 1) in the container. */
    private void showTab(int position) {
        Fragment fragment;
        if (position == 0) {
            User user = SessionHelper.loadUser(this);
            // Without a stored user, the fragment gets user id 0.
            long userId = user != null ? user.id : 0;
            fragment = ChatGroupsFragment2.newInstance(societyId, canManage, userId);
        } else {
            fragment = SocietyGroupChatFragment.newInstance(societyId);
        }
        // No back-stack entry is added, so Back leaves the activity instead of returning to the
        // previous tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chatContainer, fragment)
                .commit();
    }

    @Override
    public void showError(String error) {
        errorHandler.showError(error);
    }

    @Override
    public BillDataProvider getHostComponent() {
        // Returning this means the activity is itself a BillDataProvider, and the fragments use it
        // as their host component.
        return this;
    }

    /**
     * A flat's chat group was just created on the server; the cached apartments still carry no
     * group id for it, so they are dropped and read again on the next load.
     */
    @Override
    public void onChatGroupCreated(long groupId) {
        getSocietyDataLoader().getApartmentTable().evictApartments(societyId);
    }
}

/*
 * Builds a group of other societies around the current one and creates it through the society data
 * loader. A SocietySearchFragment fills search_frame. onSocietySelected checks each pick against
 * the current society and the list so far, then adds it both to the participants list and as a row
 * in participantsLayout, and a row's remove icon drops it from both. toggleSearch swaps between
 * the search panel and the participant list, starting with search shown. The menu's save action
 * turns the group name and participants into a SocietyGroup, shows progress while createGroup
 * runs, then sends a local broadcast and closes.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.ShallowReference;
import com.branenex.model.Society;
import com.branenex.model.SocietyGroup;
import com.branenex.model.SocietyGroupMembership;

import app.callback.TaskCallback;

import app.api.ApiSession;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class AddSocietyGroupActivity extends BaseActivity implements SocietySearchFragment.SocietySearchListener {
    private FrameLayout searchFrame;
    private FloatingActionButton addFab;
    private long societyId;
    private EditText groupNameField;
    /**
     * Starts true because onCreate shows the search fragment at once; toggleSearch flips it.
     */
    private boolean searchVisible;
    private LinearLayout participantsLayout;
    /**
     * Societies chosen so far, in the same order as the rows in participantsLayout;
     * onSocietySelected rejects repeats, so each id appears once.
     */
    private List<ShallowReference> participants;
    private ErrorHandler messageHandler;

    /**
     * Adds the reference to the list and inflates its row; the row is tagged with the participant
     * id so the remove handler can find it again.
     */
    private void addParticipantView(final ShallowReference participant) {
        participants.add(participant);
        LayoutInflater inflater = getLayoutInflater();
        View membershipView = inflater.inflate(R.layout.society_group_participant_list_item,
                participantsLayout, false);
        TextView nameView = (TextView) membershipView.findViewById(android.R.id.text1);
        nameView.setText(participant.name);
        membershipView.setTag(participant.id);

        ImageView icon = (ImageView) membershipView.findViewById(android.R.id.icon);
        // Society image path under the session's base URL, loaded by Glide with disk caching while
        // skipping the memory cache.
        String imageUrl = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + participant.id + "/image";
        RequestManagers.forFragmentActivity(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(true)
                .into(icon);

        ImageView remove = (ImageView) membershipView.findViewById(android.R.id.icon1);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal finds the row by its id tag and the list entry by matching id, then
                // drops both, so the views and the list stay aligned.
                View participentView = participantsLayout.findViewWithTag(participant.id);
                participantsLayout.removeView(participentView);
                int index = -1;
                int count = participants.size();
                for (int a = 0; a < count; a++) {
                    ShallowReference r = participants.get(a);
                    if (r.id == participant.id) {
                        index = a;
                        break;
                    }
                }
                participants.remove(index);
            }
        });
        participantsLayout.addView(membershipView);
    }

    private void showSearchFragment() {
        SocietySearchFragment searchFragment = SocietySearchFragment.newInstance(false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Transition 0 means the replace runs with no animation.
        ft.setTransition(0);
        ft.replace(R.id.search_frame, searchFragment).commit();
    }

    private void saveGroup() {
        final String groupName = groupNameField.getText().toString().trim();
        if (groupName.isEmpty()) {
            groupNameField.setError(getString(R.string.error_field_required));
            groupNameField.requestFocus();
            return;
        }
        // Each participant becomes a non-admin membership holding that society's id; the current
        // society is set only as group.societyId and is not added as a member.
        SocietyGroup group = new SocietyGroup();
        group.societyId = societyId;
        group.groupName = groupName;
        List<SocietyGroupMembership> members = new ArrayList<>();
        for (ShallowReference p: participants){
            SocietyGroupMembership membership = new SocietyGroupMembership();
            membership.societyId = p.id;
            membership.admin = false;
            members.add(membership);
        }
        group.members = members;
        // Both callbacks call dismiss, so this progress indicator closes on a warning and on
        // success.
        showProgress("Saving");
        getSocietyDataLoader().getSocietyTable().createGroup(initState(), group, new TaskCallback<SocietyGroup>() {
            @Override
            protected void onWarn(int errorCode, String errorMessage) {
                dismiss();
                messageHandler.showError(errorMessage);
            }

            @Override
            protected void onSuccess(SocietyGroup result) {
                dismiss();
                // Receivers of the local "action" broadcast get code 29 with no group data before
                // the screen closes.
                Intent intent = new Intent("action");
                intent.putExtra("code", 29);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                finish();
            }
        });
    }

    /**
     * Hiding search shows the list and the add button; showing search makes the list INVISIBLE, so
     * it keeps its space in the layout.
     */
    private void toggleSearch() {
        if (searchVisible) {
            searchFrame.setVisibility(View.GONE);
            participantsLayout.setVisibility(View.VISIBLE);
            addFab.show();
        } else {
            searchFrame.setVisibility(View.VISIBLE);
            participantsLayout.setVisibility(View.INVISIBLE);
        }
        searchVisible = !searchVisible;
    }

    /**
     * Empty: this screen does nothing when a new society is requested.
     */
    @Override
    public void onNewSocietyClick() {
    }

    @Override
    public void onSocietySelected(Society society) {
        // The current society and any society already in participants are refused with an error;
        // otherwise the society is added and toggleSearch closes the search panel the pick came
        // from.
        if (society.id == this.societyId)
            messageHandler.showError("You need not to add current society");
        else {
            for (ShallowReference p: participants){
                if (p.id == society.id){
                    messageHandler.showError(society.name+" already added to the list");
                    return;
                }
            }
            ShallowReference participant = new ShallowReference();
            participant.id = society.id;
            participant.name = society.name;
            addParticipantView(participant);
            toggleSearch();
        }
    }

    @Override
    public void showError(String text) {
        messageHandler.showError(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_society_group);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        participants = new ArrayList<>();
        searchVisible = true;
        // 0 when the intent has no societyId; onSocietySelected compares picks against this value.
        societyId = getIntent().getLongExtra("societyId", 0);
        groupNameField = (EditText) findViewById(R.id.groupName);
        participantsLayout = (LinearLayout) findViewById(R.id.participants);
        searchFrame = (FrameLayout) findViewById(R.id.search_frame);
        messageHandler = new ErrorHandler(this);
        addFab = (FloatingActionButton) findViewById(R.id.fabAdd);
        // The add button reopens the search panel through toggleSearch.
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSearch();
            }
        });
        showSearchFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_society_group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item is reported as handled, but only action_save does anything, running
        // saveGroup's check and request.
        if (id == R.id.action_save){
            saveGroup();
        }
        return true;
    }
}

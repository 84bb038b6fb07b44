/*
 * Lists a society group's member societies with their names, images and admin marks. Users with
 * manage rights can add members through a search fragment and remove them through a confirm
 * dialog. onCreate reads the group and society id from the intent, keeps members as the group's
 * own member list, and fetches every member's society name before the first render. Adding and
 * removing both change that list, redraw it through renderParticipants, and send a local code-29
 * broadcast carrying the group.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiCallback;
import app.api.ApiSession;
import app.api.SocietyGroupApi;
import app.callback.TaskCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Society;
import com.branenex.model.SocietyGroup;
import com.branenex.model.SocietyGroupMembership;

import java.util.List;

import retrofit2.Call;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class SocietyGroupDetailsActivity extends BaseActivity implements SocietySearchFragment.SocietySearchListener {
    /**
     * Package-private so RemoveMemberListener and RemoveMemberRequest can read and change these.
     */
    SocietyGroup                 group;
    long                         societyId;
    List<SocietyGroupMembership> members;
    ErrorHandler               messageHelper;
    /**
     * Lookups still outstanding in loadMemberNames; decremented only under the memberNames lock.
     */
    private int           pendingLookups;
    private LinearLayout  participantsLayout;
    private FrameLayout   searchFrame;
    private boolean       canManage;
    /**
     * Which of the search frame and participant list is showing; toggleSearchVisibility flips it.
     */
    private boolean       searchVisible;
    /**
     * Society names keyed by society id, filled by loadMemberNames and by onSocietySelected for
     * new members.
     */
    private final LongSparseArray<String> memberNames = new LongSparseArray<>();

    private void loadMemberNames() {
        // Participants are rendered once every lookup has finished; a failed one leaves its name
        // empty.
        pendingLookups = group.members.size();
        SocietyRepository repository = getSocietyDataLoader().getSocietyTable();
        for (final SocietyGroupMembership membership : group.members) {
            repository.fetchSocietyName(initState(), membership.societyId, new TaskCallback<String>() {

                @Override
                protected void onFail(int errorCode, String reason) {
                    messageHelper.showError(reason);
                    // Reusing onSuccess makes a failed lookup store null and still count down, so
                    // it can trigger the render.
                    onSuccess(null);
                }

                @Override
                protected void onSuccess(String result) {
                    final int remaining;
                    synchronized (memberNames) {
                        memberNames.put(membership.societyId, result);
                        // Decrement and read happen together under the lock, so of N callbacks
                        // only the last sees 0.
                        remaining = --pendingLookups;
                    }
                    if (remaining <= 0) {
                        // We're done fetching names, now the view can be rendered.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                renderParticipants();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Linear scan matching by society id over the current members.
     */
    private boolean isMember(Society society) {
        for (SocietyGroupMembership membership : members) {
            if (membership.societyId == society.id) {
                return true;
            }
        }
        return false;
    }

    private void showSearchFragment() {
        SocietySearchFragment fragment = SocietySearchFragment.newInstance(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Transition 0 adds the fragment without a transition animation.
        transaction.setTransition(0);
        transaction.replace(R.id.search_frame, fragment).commit();
    }

    @Override
    public void onNewSocietyClick() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_society_group_details);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        group = (SocietyGroup) intent.getSerializableExtra("societyGroup");
        societyId = intent.getLongExtra("societyId", 0);
        members = group.members;
        if (members == null) {
            group = new SocietyGroup();
        }
        participantsLayout = (LinearLayout) findViewById(R.id.participants);
        searchFrame = (FrameLayout) findViewById(R.id.search_frame);
        messageHelper = new ErrorHandler(participantsLayout);

        FloatingActionButton fab = findViewById(R.id.fabAdd);
        // Manage rights decide the add button here and, in renderParticipants, whether rows get a
        // remove action.
        canManage = SessionHelper.getPermissions(this, societyId).permissions.canManage();
        if (canManage) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleSearchVisibility();
                }
            });
            // The search fragment is attached up front; the button then only toggles its
            // visibility.
            showSearchFragment();
        } else {
            fab.hide();
        }
        // Runs after messageHelper and canManage are set, since the callbacks and the render use
        // them.
        loadMemberNames();
    }

    @Override
    public void onSocietySelected(final Society society) {
        // Duplicate selections are rejected before any request is made.
        if (isMember(society)) {
            messageHelper.showError(society.name + " is already added");
            return;
        }
        // Stored before the request so the new row has a label when rendered; it remains if the
        // request fails.
        memberNames.put(society.id, society.name);
        SocietyGroupMembership membership = new SocietyGroupMembership();
        membership.admin = false;
        membership.societyId = society.id;
        // addedBySociety is the acting society, while societyId is the society being added.
        membership.addedBySociety = this.societyId;
        membership.groupId = group.id;

        SocietyGroupApi groupApi = initState().loadingDialog.createService(SocietyGroupApi.class);
        Call<SocietyGroupMembership> call = groupApi.addGroupMember(societyId, group.id, membership);
        new ApiCallback<SocietyGroupMembership>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                messageHelper.showError(message);
            }

            @Override
            public void onSuccess(SocietyGroupMembership membership) {
                // The server's membership, with its id, is what gets listed; RemoveMemberListener
                // later needs that id for the delete path.
                members.add(membership);
                renderParticipants();
                // Switches back from search to the participant list.
                toggleSearchVisibility();
                Intent intent = new Intent("action");
                intent.putExtra("code", 29);
                intent.putExtra("group", group);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        };
    }

    @Override
    public void showError(String message) {
        messageHelper.showError(message);
    }


    private void confirmRemoveMember(int position) {
        // The listener captures both the membership and its index so RemoveMemberRequest can drop
        // that same entry.
        final SocietyGroupMembership membership = members.get(position);
        DialogUtils.MessageListener listener = new RemoveMemberListener(this, membership, position);
        DialogUtils.showMessageDialog(this, "Remove Member", getString(R.string.are_you_sure), true, listener);
    }

    final void renderParticipants() {
        // Rows are rebuilt from scratch, so each remove click is bound to its index in the current
        // list.
        participantsLayout.removeAllViews();
        int i = 0;

        for (final SocietyGroupMembership membership : members) {

            View item = getLayoutInflater().inflate(R.layout.society_group_participant_list_item, participantsLayout, false);
            TextView nameView = (TextView) item.findViewById(android.R.id.text1);
            final String societyName = memberNames.get(membership.societyId);
            nameView.setText(societyName);
            ImageView picView = (ImageView) item.findViewById(android.R.id.icon);
            // Each image is fetched per society from the API base url; the disk cache is used
            // while the memory cache is skipped.
            String url = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + membership.societyId + "/image";
            RequestManagers.forFragmentActivity(this).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).into(picView);
            ImageView adminView = (ImageView) item.findViewById(android.R.id.icon2);
            if (membership.admin) {
                adminView.setVisibility(View.VISIBLE);
            } else {
                adminView.setVisibility(View.GONE);
            }
            ImageView removeView = (ImageView) item.findViewById(android.R.id.icon1);
            if (canManage) {
                final int position = i;
                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmRemoveMember(position);
                    }
                });
            } else {
                removeView.setVisibility(View.GONE);
            }
            participantsLayout.addView(item);
            i++;
        }
    }

    private void toggleSearchVisibility() {
        if (searchVisible) {
            searchFrame.setVisibility(View.GONE);
            participantsLayout.setVisibility(View.VISIBLE);
        } else {
            searchFrame.setVisibility(View.VISIBLE);
            // The list becomes INVISIBLE rather than GONE while search shows, so it keeps its
            // layout space.
            participantsLayout.setVisibility(View.INVISIBLE);
        }
        searchVisible = !searchVisible;
    }
}

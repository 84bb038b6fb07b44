package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.collection.LongSparseArray;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.ChatMessage;
import com.branenex.model.Notification;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyGroup;

import app.callback.TaskCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the society's chat groups with unread counts and adds incoming chat messages for groups in
 * the list.
 */
public class SocietyGroupChatFragment extends BaseFragment
                                      implements NotificationDispatcher.NotificationListener {
    private ListView groupList;
    private ChatListAdapter adapter;
    private GroupChatListener listener;
    private FloatingActionButton addButton;
    /**
     * Ids of the groups currently shown; incoming chat messages for other groups are ignored.
     */
    private final Set<Long> subscribedGroupIds = new HashSet<>();

    private long societyId;

    public SocietyGroupChatFragment() {
        // Required empty public constructor
    }

    /**
     * The callback may run off the UI thread, so the adapter refresh is posted to the UI thread.
     */
    private void loadSocietyGroups() {
        DatabaseManager dbm = getDbHelper();

        dbm.getSocietyTable().fetchGroups(getClientHolder(), societyId,
                true, new TaskCallback<List<SocietyGroup>>() {
            private void refreshAdapter() {
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onWarn(int status, String message) {
                listener.showError(message);
            }

            @Override
            protected void onUpdate(List<SocietyGroup> groups) {
                ChatDao dao = getDbHelper().getChatTable();
                LongSparseArray<Integer> chatGroups = dao.queryUnreadCounts(societyId);

                adapter.setGroups(groups, chatGroups, dao);

                // Rebuilt on every update so that groups removed from the list stop receiving
                // messages.
                subscribedGroupIds.clear();
                for(SocietyGroup group : groups) {
                    subscribedGroupIds.add(group.chatGroupId);
                }

                // getActivity() is not null-checked here, so an update arriving after detach would
                // throw.
                getActivity().runOnUiThread(this::refreshAdapter);
            }
        });
    }

    private void addChatMessage(ChatMessage message) {
        adapter.onNewMessage(message.groupId, message);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param societyId The item id of the parent society
     * @return A new instance of fragment SocietyGroupChatFragment.
     */
    public static SocietyGroupChatFragment newInstance(long societyId) {
        SocietyGroupChatFragment fragment = new SocietyGroupChatFragment();
        Bundle args = new Bundle();

        args.putLong("societyId", societyId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void onBroadcastReceived(Intent broadcast, int resultCode) {
        long id;

        // Code 29 reloads the whole group list; code 30 clears the unread badge of the group named
        // in the extra.
        if (resultCode == 29) {
            getActivity().runOnUiThread(this::loadSocietyGroups);
        } else if(resultCode == 30) {
            // A missing extra yields 0, which clears the badge of group id 0.
            id = broadcast.getLongExtra("chatGroupId", 0);

            getActivity().runOnUiThread(() -> adapter.clearUnread(id));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created before the null check below, so getActivity() is passed as-is.
        adapter = new ChatListAdapter(getActivity());
        groupList.setAdapter(adapter);

        if(getActivity() == null) {
            return;
        }

        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a group clears its unread badge before opening the chat.
                SocietyGroup group =
                        ((ChatListAdapter.ChatGroupItem) adapter.getItem(position)).group;

                adapter.clearUnread(group.chatGroupId);

                Intent intent =
                        new Intent(getContext(), SocietyGroupChatActivity.class);

                intent.putExtra("societyGroup", group);
                intent.putExtra("societyId", societyId);
                intent.putExtra("subscribed",
                        ((ChatListAdapter.ChatGroupItem) adapter.getItem(position)).group.subscribed);

                startActivity(intent);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddSocietyGroupActivity.class);

                intent.putExtra("societyId", societyId);

                startActivity(intent);
            }
        });

        PermissionDetails perms = SessionHelper.getPermissions(getContext(), societyId);

        // Managers get the add button and a footer that cannot be selected, so the floating button
        // does not cover the last row.
        if (perms.permissions.canManage()) {
            addButton.show();

            View emptyFooterView = getActivity().getLayoutInflater()
                                                       .inflate(R.layout.empty_footer,
                                                                groupList, false);

            groupList.addFooterView(emptyFooterView, null, false);
        }

        loadSocietyGroups();

        // Registered after the first load; removed in onDestroy, and the dispatcher also drops it
        // once the activity is finishing.
        NotificationDispatcher.getInstance().addListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GroupChatListener) {
            listener = (GroupChatListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments societyId stays 0.
            societyId = getArguments().getLong("societyId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_society_group_chat,
                                             container, false);

        groupList = (ListView) fragmentView.findViewById(R.id.society_group_list);
        groupList.setEmptyView(fragmentView.findViewById(android.R.id.empty));

        addButton = (FloatingActionButton) fragmentView.findViewById(R.id.fabAdd);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        NotificationDispatcher.getInstance().removeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onNotification(Notification notification, Object parcel) {
        ChatMessage message;

        switch(notification.notificationType) {
            case Chat:
                // The Chat parcel is parsed as a ChatMessage by the dispatcher.
                message = (ChatMessage) parcel;

                if(subscribedGroupIds.contains(message.groupId)) {
                    if(getActivity() == null) {
                        return false;
                    }

                    getActivity().runOnUiThread(() -> this.addChatMessage(message));
                }
                break;
        }

        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface GroupChatListener {
        /**
         * Displays an error message
         *
         * @param message the error message
         */
        void showError(String message);
    }
}

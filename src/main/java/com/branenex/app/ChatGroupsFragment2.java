/*
 * Shows a society's chat groups in a multi-select list, loading them through ChatDao.getGroups
 * together with per-group unread counts. For users who cannot manage, it then appends one entry
 * per flat the user holds in the society, built from the user's apartments fetched once from
 * ApartmentService. Tapping an entry opens ViewChatGroupActivity; an entry without a positive id
 * but with a positive tempKey first asks the server for the flat's chat group. Selected rows are
 * deleted with one ApiTask each, and an AtomicInteger counts open requests so the list reloads
 * once all have answered. chatGroupIds limits which incoming chat notifications update rows, and
 * arguments from newInstance are read in onCreate.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.ChatGroup;
import com.branenex.model.ChatMessage;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.User;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.callback.TaskCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

/**
 * Lists the chat groups of a society. For users who cannot manage, one chat group
 * per flat of the user is added to the list.
 *
 * On selecting a chat group, ViewChatGroupActivity is launched.
 * Use newInstance() factory to construct with societyId, canManage, and currentUserId.
 */
public class ChatGroupsFragment2 extends BaseFragment implements NotificationDispatcher.NotificationListener,
        View.OnClickListener {
    private ChatGroupAdapter adapter;
    private ListView listView;
    private ChatGroupsListener listener;
    private FloatingActionButton addButton;
    /**
     * Stays null until the first apartment fetch; once filled, later loads reuse it without
     * another network call.
     */
    private List<Apartment> apartments;
    /**
     * Ids of the listed chat groups; incoming chat messages are only shown for these.
     */
    private final Set<Long> chatGroupIds;
    /**
     * Created in onCreateView, so it is reset each time the view is rebuilt.
     */
    private AtomicInteger pendingDeleteCount;
    private long societyId;
    /**
     * When false, loadChatGroups also loads the user's apartments and adds the flat entries.
     */
    private boolean canManage;
    private long currentUserId;

    public ChatGroupsFragment2() {
        chatGroupIds = new HashSet<>();
    }

    /**
     * Adds one chat group entry per flat of the current user in this society, on the UI thread.
     */
    private void loadApartmentChatGroups() {
        // Nothing is added when the user has no flats in this society or the fragment is no longer
        // attached.
        if (apartments == null || apartments.isEmpty() || getActivity() == null) {
            return;
        }
        User user = SessionHelper.loadUser(getContext());
        ChatDao chatDao = getDbHelper().getChatTable();
        // Unread counts are read on the calling thread; only building the list entries is posted
        // to the UI thread.
        final LongSparseArray<Integer> unreadCounts = chatDao.queryUnreadCounts(societyId);
        getActivity().runOnUiThread(() -> createFlatChatGroups(user, unreadCounts, chatDao));
    }

    private void confirmDeleteChatGroups() {
        // The checked positions are cloned because finishing the action mode, which happens right
        // after this call, clears the list's choices before the user answers the dialog.
        final SparseBooleanArray selectedIndices = listView.getCheckedItemPositions()
                .clone();
        DialogUtils.showMessageDialog(getActivity(), "Delete chat groups",
                getString(R.string.are_you_sure), true,
                () -> deleteChatGroups(selectedIndices));
    }

    private void loadApartments() {
        // The apartment fetch happens once; afterwards the cached list is reused.
        if (apartments == null) {
            Call<List<Apartment>> call = getClientHolder().retrofit.create(ApartmentService.class)
                    .getCurrentUserApartments();
            new ApiCallback<List<Apartment>>(call, getClientHolder(), null) {
                @Override
                public void onError(int statusCode, String message) {
                    if (listener == null) {
                        return;
                    }
                    listener.showError(message);
                }

                @Override
                public void onSuccess(List<Apartment> response) {
                    apartments = new ArrayList<>();
                    for (Apartment apartment : response) {
                        // Keeps only apartments in this society, since the response covers all of
                        // the current user's apartments.
                        if (apartment.societyId == societyId) {
                            apartments.add(apartment);
                        }
                    }
                    loadApartmentChatGroups();
                }
            };
        } else {
            loadApartmentChatGroups();
        }
    }

    private void loadChatGroups() {
        getDbHelper().getChatTable().getGroups(getClientHolder(), societyId,
                true, new TaskCallback<LongSparseArray<ChatGroup>>() {
                    @Override
                    protected void onWarn(int warningCode, String message) {
                        if (listener == null) {
                            return;
                        }
                        listener.showError(message);
                    }

                    @Override
                    protected void onSuccess(LongSparseArray<ChatGroup> result) {
                        // The adapter is refreshed and sorted first, so the flat entries loaded
                        // next are appended after the sorted server groups.
                        adapter.notifyDataSetChanged();
                        adapter.sortRows();
                        if (!canManage) {
                            loadApartments();
                        }
                    }

                    @Override
                    protected void onUpdate(LongSparseArray<ChatGroup> result) {
                        // The id set is rebuilt from scratch so groups that are no longer returned
                        // stop receiving message updates.
                        chatGroupIds.clear();
                        List<ChatGroup> list = DialogUtils.toList(result);
                        for (ChatGroup group : list) {
                            chatGroupIds.add(group.id);
                        }
                        ChatDao chatDao = getDbHelper().getChatTable();
                        final LongSparseArray<Integer> unreadCounts = chatDao.queryUnreadCounts(societyId);
                        adapter.setGroupsWithDetails(list, unreadCounts, chatDao);
                    }
                });
    }

    /**
     * Builds one synthetic group per flat, titled after the flat; for a flat with shortName A-101
     * the title is "Flat: 'A-101' + management". The id is the flat's societyChatGroupId, which
     * may be non-positive, in which case openChatGroup falls back to the entry's tempKey.
     */
    private void createFlatChatGroups(User user, final LongSparseArray<Integer> unreadCounts, ChatDao chatDao) {
        for (Apartment apartment : apartments) {
            ChatGroup group = new ChatGroup();
            group.id = apartment.societyChatGroupId;
            group.createdBy = user.id;
            group.createdDate = new Date();
            group.modifiedOn = apartment.modifiedDate;
            group.visible = true;
            group.title = "Flat: '" + apartment.shortName
                    + "' + management";
            group.description =
                    "Discuss your flat related issues with society management. Messages in this group will be visible only to flat members and society management.";
            adapter.addGroup(group, apartment.id, apartment.order, unreadCounts, chatDao);
            long flatGroupId = apartment.societyChatGroupId;
            // Only positive ids are tracked, so a flat without a chat group receives no message
            // updates in this list.
            if (flatGroupId > 0L) {
                chatGroupIds.add(flatGroupId);
            }
        }
        adapter.refreshList(false);
    }

    private void deleteChatGroups(final SparseBooleanArray selectedIndices) {
        final List<ChatGroupAdapter.ChatGroupEntry> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Indices match adapter positions; the footer sits after the last item, so looping up
            // to getCount never reaches it.
            if (selectedIndices.get(i)) {
                ChatGroupAdapter.ChatGroupEntry item = adapter.getItem(i);
                // Entries with a positive tempKey are left out and are never sent for deletion.
                if (item.tempKey <= 0L) {
                    groups.add(item);
                }
            }
        }
        // The counter is set before any request starts, so an early answer cannot reach zero too
        // soon. With nothing selected it is 0, no request is made and the list is not reloaded.
        pendingDeleteCount.set(groups.size());
        for (int i = 0; i < groups.size(); i++) {
            // For society 7 and group 42 the URL is "rest/societies/7/chat/42".
            String serviceUrl = "rest/societies/" + societyId + "/chat/" +
                    groups.get(i).group.id;
            new ApiTask(serviceUrl, getClientHolder(), listener.getHostComponent()) {
                @Override
                protected void onError(int code, String errms) {
                    listener.showError(errms);
                    // A failed deletion still counts down after its error is shown, so the reload
                    // happens even when some requests fail.
                    onSuccess();
                }

                @Override
                protected void onSuccess() {
                    // Every finished deletion decrements, so the list is reloaded once all have
                    // answered.
                    if (pendingDeleteCount.decrementAndGet() == 0) {
                        // Only the last answer brings the counter to 0, so the list reloads once
                        // per delete action.
                        loadChatGroups();
                    }
                }
            };
        }
    }

    private void onChatGroupItemClick(AdapterView<?> parent, View view, int position, long id) {
        openChatGroup(adapter.getItem(position));
    }

    private void removeChatGroupFromList(long groupId) {
        adapter.clearUnread(groupId);
    }

    /**
     * Shows the newly arrived chat message in the group list, flagging whether
     * it was sent by another user.
     */
    private void showChatMessage(ChatMessage message) {
        // The boolean is true when the message was added by someone other than the current user.
        adapter.updateLastMessage(message.groupId,
                message.addedBy != currentUserId, message);
    }

    /**
     * The three argument keys must match the ones read back in onCreate.
     */
    public static ChatGroupsFragment2 newInstance(long societyId, boolean canManage, long currentUserId) {
        ChatGroupsFragment2 fragment = new ChatGroupsFragment2();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putBoolean("canManage", canManage);
        args.putLong("currentUserId", currentUserId);
        fragment.setArguments(args);
        return fragment;
    }

    private void openChatGroup(ChatGroupAdapter.ChatGroupEntry entry) {
        ChatGroup group = entry.group;
        // A positive id opens the group directly. Otherwise a positive tempKey asks the server for
        // the flat's chat group first, and an entry with neither does nothing.
        if (group.id > 0L) {
            openChatGroupActivity(group);
        } else if (entry.tempKey > 0L) {
            Call<ChatGroup> call = getClientHolder().retrofit.create(ApartmentService.class).getApartmentChat(
                    societyId, entry.tempKey);
            new ApiCallback<ChatGroup>(call, getClientHolder(), null) {
                @Override
                public void onError(int statusCode, String message) {
                    listener.showError(message);
                }

                @Override
                public void onSuccess(ChatGroup response) {
                    ChatGroup apartmentGroup = entry.group;
                    // The server id is written into the entry's own group, so later taps on this
                    // entry open it directly without another request.
                    apartmentGroup.id = response.id;
                    openChatGroupActivity(apartmentGroup);
                    // Tells the host that a chat group now exists for the flat.
                    listener.onChatGroupCreated(response.id);
                }
            };
        }
    }

    private void openChatGroupActivity(ChatGroup group) {
        // Unread marks are cleared before the chat screen opens.
        adapter.clearUnread(group.id);
        Intent intent = new Intent(getContext(), ViewChatGroupActivity.class);
        intent.putExtra("chatGroupId", group.id);
        intent.putExtra("chatGroupTitle", group.title);
        intent.putExtra("societyId", societyId);
        intent.putExtra("canManage", true);
        startActivity(intent);
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        if (getActivity() == null) {
            return;
        }
        // Both handled codes post their work to the UI thread; any other code is ignored.
        if (code == 25) {
            getActivity().runOnUiThread(() -> loadChatGroups());
        } else if (code == 30) {
            // A broadcast without the extra yields 0.
            long chatGroupId = intent.getLongExtra("chatGroupId", 0L);
            getActivity().runOnUiThread(() -> removeChatGroupFromList(chatGroupId));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter and list were created in onCreateView, which runs before this method.
        listView.setAdapter(adapter);
        listView.setMultiChoiceModeListener(new MultiChoiceCounterListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    confirmDeleteChatGroups();
                }
                // The mode is finished for every action; the delete path has already cloned the
                // selection.
                mode.finish();
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_chat_groups_multiselect, menu);
                return true;
            }
        });
        addButton.setOnClickListener(this);
        listView.setOnItemClickListener((parent, view, position, id) -> onChatGroupItemClick(parent, view, position, id));
        // The list is loaded before the fragment registers for notifications, and onDestroyView
        // unregisters it again.
        loadChatGroups();
        NotificationDispatcher.getInstance().addListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ChatGroupsListener, or attaching throws.
        if (context instanceof ChatGroupsListener) {
            listener = (ChatGroupsListener) context;
        } else {
            throw new RuntimeException(context.toString() +
                    "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            societyId = getArguments().getLong("societyId");
            canManage = getArguments().getBoolean("canManage");
            currentUserId = getArguments().getLong("currentUserId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pendingDeleteCount = new AtomicInteger();
        View view = inflater.inflate(R.layout.fragment_chat_group, container, false);
        listener = (ChatGroupsListener) getActivity();
        adapter = new ChatGroupAdapter(getActivity(), R.drawable.dashboard_chat);
        listView = (ListView) view.findViewById(R.id.chat_group_list);
        // The footer is added as not selectable, so it cannot be checked or clicked.
        listView.addFooterView(
                inflater.inflate(R.layout.empty_footer, listView, false),
                null, false
        );
        TextView emptyView = (TextView) view.findViewById(R.id.chat_group_empty_view);
        listView.setEmptyView(emptyView);
        // In this mode a long press starts the action mode handled by the
        // MultiChoiceCounterListener set in onActivityCreated.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        addButton = (FloatingActionButton) view.findViewById(R.id.fabAdd);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationDispatcher.getInstance().removeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fabAdd) {
            CreateChatGroupFragment.newInstance(societyId)
                    .show(getActivity().getSupportFragmentManager(), "AddChatGroupNameDialog");
        }
    }

    @Override
    public boolean onNotification(Notification notification, Object content) {
        if (getActivity() == null) {
            return false;
        }
        if (notification.notificationType == NotificationType.Chat) {
            ChatMessage message = (ChatMessage) content;
            // Messages for groups not in this list are dropped.
            if (chatGroupIds.contains(message.groupId)) {
                getActivity().runOnUiThread(() -> showChatMessage(message));
            }
        }
        return false;
    }

    /**
     * Implemented by the host activity: it shows errors, supplies the component passed to each
     * delete ApiTask and is told when a flat chat group is created.
     */
    interface ChatGroupsListener {
        void showError(String error);

        BillDataProvider getHostComponent();

        void onChatGroupCreated(long groupId);
    }
}

/*
 * Shows one chat row per apartment, filtered by a search box, with unread counts, and keeps each
 * row's last message current from chat notifications. Apartments load once, from the repository or
 * from memory. populateGroups then reads the user and unread counts and rebuilds the adapter on
 * the UI thread. Typing in the search box updates filterText and schedules the same rebuild after
 * a 500 ms pause. chatGroupIds, filled by each rebuild and by group creation, decides which
 * incoming messages reach the adapter.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.ChatGroup;
import com.branenex.model.ChatMessage;
import com.branenex.model.Notification;
import com.branenex.model.NotificationType;
import com.branenex.model.User;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.callback.TaskCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

/**
 * Lists one chat group per apartment, with search filtering and unread counts, and listens on the
 * NotificationDispatcher so new chat messages update the matching row.
 */
public class ChatGroupsFragment extends BaseFragment implements NotificationDispatcher.NotificationListener {

	private long societyId, currentUserId;
	private ListView listView;
	private ChatGroupAdapter chatGroupAdapter;
	private ChatGroupsListener listener;
	/**
	 * Null until the first repository load returns; loadApartments fetches only while it is null
	 * and otherwise reuses it.
	 */
	private List<Apartment> apartments;
	/**
	 * Lower-cased search text; empty means every apartment gets a row.
	 */
	private String filterText = "";
	/**
	 * Kept as one instance so removeCallbacks can cancel a rebuild that is still pending while the
	 * user types.
	 */
	private final Runnable refreshTask;
	private final Handler handler;
	/**
	 * Groups whose messages this screen shows. Rebuilds add only ids above zero, openGroup adds
	 * newly created ones, and nothing here removes them.
	 */
	private final Set<Long> chatGroupIds = new HashSet<>();

	public ChatGroupsFragment() {
		refreshTask = () -> populateGroups();
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Does nothing until an activity is attached and at least one apartment is loaded. The user
	 * and unread counts are read on the calling thread, which can be the load callback. The
	 * adapter rebuild is then posted to the UI thread because it touches views.
	 */
	private void populateGroups() {
		if (getActivity() != null && apartments != null && apartments.size() > 0) {
			User user = SessionHelper.loadUser(getContext());
			ChatDao chatDao = getDbHelper().getChatTable();
			LongSparseArray unreadCount = chatDao.queryUnreadCounts(societyId);
			getActivity().runOnUiThread(() -> bindGroups(user, unreadCount, chatDao));
		}
	}

	/**
	 * The repository callback either reports an error to the host or stores the list and
	 * populates; a later call skips the repository entirely.
	 */
	private void loadApartments() {
		if (apartments == null) {
			ApartmentRepository dao = getDbHelper().getApartmentTable();
			dao.loadApartments(getClientHolder(), societyId, false, new TaskCallback<List<Apartment>>() {
				@Override
				public void onWarn(int statusCode, String error) {
					listener.showError(error);
				}

				@Override
				public void onUpdate(List<Apartment> result) {
					apartments = result;
					populateGroups();
				}
			});
		} else {
			populateGroups();
		}
	}

	/**
	 * Clears the adapter, then adds one synthetic ChatGroup per matching apartment. Its id is the
	 * apartment's societyChatGroupId, which can be zero or less when no group exists yet;
	 * openGroup creates the group for such rows. Rows are sorted and the list refreshed once,
	 * after all are added.
	 */
	private void bindGroups(User user, LongSparseArray unreadCount, ChatDao chatDao) {
		chatGroupAdapter.setGroups(new ArrayList<>());
		if (filterText.isEmpty()) {
			for (Apartment apartment : apartments) {
				ChatGroup group = new ChatGroup();
				group.id = apartment.societyChatGroupId;
				group.createdBy = user.id;
				group.createdDate = new Date();
				group.visible = true;
				group.title = apartment.shortName;
				group.modifiedOn = apartment.modifiedDate;
				chatGroupAdapter.addGroup(group, apartment.id, apartment.order, unreadCount, chatDao);
				if (apartment.societyChatGroupId > 0)
					chatGroupIds.add(apartment.societyChatGroupId);
			}
		} else {
			for (Apartment apartment : apartments) {
				// filterText is lower-cased, so compare against the lower-cased name
				if (apartment.shortName.toLowerCase().contains(filterText)) {
					ChatGroup group = new ChatGroup();
					group.id = apartment.societyChatGroupId;
					group.createdBy = user.id;
					group.createdDate = new Date();
					group.visible = true;
					group.title = apartment.shortName;
					group.modifiedOn = apartment.modifiedDate;
					chatGroupAdapter.addGroup(group, apartment.id, apartment.order, unreadCount, chatDao);
					if (apartment.societyChatGroupId > 0)
						chatGroupIds.add(apartment.societyChatGroupId);
				}
			}
		}
		chatGroupAdapter.sortRows();
		chatGroupAdapter.refreshList(false);
	}

	/**
	 * Only resets the row's unread count; the row stays in the list.
	 */
	private void removeGroup(long groupId) {
		chatGroupAdapter.clearUnread(groupId);
	}

	/**
	 * The row is counted as unread only when the sender is not the current user.
	 */
	private void onNewMessage(ChatMessage chatMessage) {
		chatGroupAdapter.updateLastMessage(chatMessage.groupId, chatMessage.addedBy != currentUserId,
				chatMessage);
	}

	private void onGroupClicked(AdapterView<?> adapterView, View view, int i, long l) {
		openGroup(chatGroupAdapter.getItem(i));
	}

	public static ChatGroupsFragment newInstance(long societyId, long userId) {
		ChatGroupsFragment fragment = new ChatGroupsFragment();
		Bundle args = new Bundle();
		args.putLong("societyId", societyId);
		args.putLong("currentUserId", userId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A row with a positive id opens straight away. Otherwise the server is asked for the
	 * apartment's group using the row's tempKey, and the returned id is used to open it.
	 */
	private void openGroup(ChatGroupAdapter.ChatGroupEntry chatGroupEntry) {
		ChatGroup group = chatGroupEntry.group;
		if (group.id > 0) {
			startGroupActivity(group);
		} else {
			ApartmentService service = getClientHolder()
					.loadingDialog
					.createService(ApartmentService.class);
			Call<ChatGroup> call = service.getApartmentChat(societyId, chatGroupEntry.tempKey);
			new ApiCallback<ChatGroup>(call, getClientHolder(), null) {
				@Override
				public void onError(int statusCode, String error) {
					listener.showError(error);
				}

				@Override
				public void onSuccess(ChatGroup object) {
					// The id is set before startGroupActivity so the intent carries the real id.
					// replaceGroupId re-keys the adapter row from tempKey, and adding the id lets
					// later notifications for this group reach the row.
					ChatGroup group = chatGroupEntry.group;
					group.id = object.id;
					startGroupActivity(group);
					listener.onGroupCreated(object.id);
					chatGroupAdapter.replaceGroupId(chatGroupEntry.tempKey, object.id);
					chatGroupIds.add(group.id);
				}
			};
		}
	}

	private void startGroupActivity(ChatGroup group) {
		// Unread count is cleared as the group opens, so returning to the list shows it as read.
		chatGroupAdapter.clearUnread(group.id);
		Intent intent = new Intent(getContext(), ViewChatGroupActivity.class);
		intent.putExtra("chatGroupId", group.id);
		intent.putExtra("chatGroupTitle", group.title + " members");
		intent.putExtra("societyId", societyId);
		startActivity(intent);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter exists from onCreateView. The fragment registers for notifications only
		// after the list is wired, and onDestroyView unregisters it.
		listView.setAdapter(chatGroupAdapter);
		listView.setOnItemClickListener((adapterView, vi, index, id) -> onGroupClicked(adapterView, vi, index, id));
		loadApartments();
		NotificationDispatcher.getInstance().addListener(this);
	}

	@Override
	protected void onBroadcastReceived(Intent data, int requestCode) {
		if (getActivity() == null) {
			return;
		}
		// A request code of 30 carries the group id in the "chatGroupId" extra; a missing extra
		// yields 0.
		if (requestCode == 30) {
			long groupId = data.getLongExtra("chatGroupId", 0);
			getActivity().runOnUiThread(() -> removeGroup(groupId));
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement ChatGroupsListener; any other host fails fast here.
		if (context instanceof ChatGroupsListener) {
			listener = (ChatGroupsListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			societyId = getArguments().getLong("societyId");
			currentUserId = getArguments().getLong("currentUserId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_society_apartment_chat_groups,
				container, false);
		chatGroupAdapter = new ChatGroupAdapter(getActivity(), R.drawable.flat);
		listView = rootView.findViewById(R.id.chat_group_list);
		TextView empty = rootView.findViewById(R.id.chat_group_empty_view);
		listView.setEmptyView(empty);
		EditText searchText = rootView.findViewById(R.id.search);
		// Moves initial focus to a placeholder view so the search field does not start focused.
		rootView.findViewById(R.id.dummyFocus).requestFocus();
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Debounce: each keystroke cancels the pending rebuild and reposts it. Typing "a"
				// then "b" 200 ms apart runs one rebuild, 500 ms after the "b", filtering on "ab".
				filterText = s.toString().toLowerCase();
				handler.removeCallbacks(refreshTask);
				handler.postDelayed(refreshTask, 500);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a pending rebuild and notifications once the views they would touch are gone.
		handler.removeCallbacks(refreshTask);
		NotificationDispatcher.getInstance().removeListener(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public boolean onNotification(Notification notification, Object data) {
		if (getActivity() == null) {
			return false;
		}
		if (notification.notificationType == NotificationType.Chat) {
			ChatMessage message = (ChatMessage) data;
			if (chatGroupIds.contains(message.groupId)) {
				getActivity().runOnUiThread(() -> onNewMessage(message));
			}
		}
		return false;
	}

	public interface ChatGroupsListener {
		void showError(String error);

		void onGroupCreated(long groupId);
	}
}

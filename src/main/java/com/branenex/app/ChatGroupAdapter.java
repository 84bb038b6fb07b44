/*
 * Backs a list of chat groups in which each row wraps a group with its unread count, latest
 * message, a temporary key and an insertion order. Rows arrive through setGroups,
 * setGroupsWithDetails or addGroup. updateLastMessage and clearUnread change one row's state, then
 * re-sort with compareGroups and refresh the list. getView turns an entry into a recycled row
 * showing the title, unread badge, last message or description, subscription icon and a thumbnail.
 * replaceGroupId lets a row created under a temporary key take on a new group id.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import app.api.ApiSession;

import com.branenex.model.ChatGroup;
import com.branenex.model.ChatMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ChatGroupAdapter extends BaseItemAdapter<ChatGroupAdapter.ChatGroupEntry> {
    private final int placeholderResId;

    /**
     * Per-row state. A tempKey above zero makes getView hide the subscription icon, and order
     * breaks ties when sorting.
     */
    static class ChatGroupEntry {
        ChatGroup group;
        int unreadCount;
        public long tempKey;
        public int order;
        ChatMessage lastMessage;
    }

    ChatGroupAdapter(Activity activity, int placeholderResId) {
        super(activity);
        this.placeholderResId = placeholderResId;
    }

    /**
     * Puts rows with unread messages first, then sorts by newest last message, with rows lacking
     * one placed after rows that have one, then by ascending order. Only zero versus non-zero
     * unread matters, not the count. For example, two unread rows with messages at 1000 and 2000
     * ms put the 2000 one first; at equal times the lower order wins.
     */
    private static int compareGroups(ChatGroupEntry entry1, ChatGroupEntry entry2) {
        if (entry1.unreadCount != 0 && entry2.unreadCount == 0) {
            return -1;
        }

        if (entry1.unreadCount == 0 && entry2.unreadCount != 0) {
            return 1;
        }

        // When both rows have messages, the newer time ranks first and equal times fall through to
        // order.
        if (entry1.lastMessage != null && entry2.lastMessage != null) {
            long millis1 = entry1.lastMessage.addedDate.getTime();
            long millis2 = entry2.lastMessage.addedDate.getTime();
            if (millis1 < millis2) {
                return 1;
            } else if (millis1 > millis2) {
                return -1;
            }
        } else if (entry1.lastMessage == null && entry2.lastMessage != null) {
            return 1;
        } else if (entry1.lastMessage != null) {
            return -1;
        }

        // Reached when neither row has a message or both have one at the same time.
        if (entry1.order < entry2.order) {
            return -1;
        } else if (entry1.order > entry2.order) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ChatGroupViewHolder holder;
        final ChatGroupEntry entry = getItem(position);
        // A row is inflated only when no recycled view is given. The holder is kept in the view
        // tag so that reuse skips the lookups.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.chat_group_item, parent, false);
            holder = new ChatGroupViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ChatGroupViewHolder) view.getTag();
        }

        holder.titleView.setText(entry.group.title);

        if (entry.unreadCount > 0) {
            holder.unreadView.setVisibility(View.VISIBLE);
            holder.unreadView.setText(String.valueOf(entry.unreadCount));
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            holder.unreadView.setVisibility(View.INVISIBLE);
        }

        // Both visibilities are set on every call because a recycled view may come from a row in
        // the other state.
        if (entry.lastMessage != null) {
            holder.descriptionView.setVisibility(View.GONE);
            holder.lastMessageView.setVisibility(View.VISIBLE);
            // A positive addedBy prefixes the sender's name, giving "Name: text".
            if (entry.lastMessage.addedBy > 0) {
                holder.lastMessageView.setText(entry.lastMessage.addedByName + ": " + entry.lastMessage.message);
            } else {
                holder.lastMessageView.setText(entry.lastMessage.message);
            }
        } else {
            holder.lastMessageView.setVisibility(View.GONE);
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(entry.group.description);
        }

        // Rows with a temporary key hide the subscription icon but keep its space.
        if (entry.tempKey > 0) {
            holder.subscribedView.setVisibility(View.INVISIBLE);
        } else {
            holder.subscribedView.setVisibility(View.VISIBLE);

            if (entry.group.subscribed) {
                holder.subscribedView.setImageResource(R.drawable.chat_subscribed);
            } else {
                holder.subscribedView.setImageResource(R.drawable.no_alerts);
            }
        }

        // Groups with a positive id load their thumbnail from the session's base URL. The
        // signature is built from modifiedOn, which ties the loaded image to that modification
        // time.
        if (entry.group.id > 0) {
            String groupPhotoUrl = ApiSession.getInstance().getBaseUrl() + "/rest/chat/" + entry.group.id + "/photo/thumbnail";
            RequestManagers.forActivity(activity).load(groupPhotoUrl)
                    .signature(new LongCacheKey(entry.group.modifiedOn.getTime()))
                    .into(holder.iconView);
        } else {
            // Groups without a positive id show the placeholder resource passed to the
            // constructor.
            RequestManagers.forActivity(activity)
                    .load(placeholderResId)
                    .into(holder.iconView);
        }

        return view;
    }

    /**
     * Inserts the entry at the top without re-sorting or refreshing. The unread count stays 0 when
     * unreadCounts has no entry for the id, and the last message is looked up only for a positive
     * id.
     */
    void addGroup(ChatGroup group, long tempKey, int order, LongSparseArray<Integer> unreadCounts, ChatDao dataStore) {
        ChatGroupEntry entry = new ChatGroupEntry();
        entry.group = group;
        entry.tempKey = tempKey;
        entry.order = order;
        Integer count = unreadCounts.get(group.id);
        if (count != null) {
            entry.unreadCount = count;
        }
        if (group.id > 0) {
            entry.lastMessage = dataStore.getLastMessage(group.id);
        }
        itemList.add(0, entry);
    }

    /**
     * Updates the first row whose group id matches, optionally bumping its unread count. It
     * re-sorts and refreshes even when no row matched.
     */
    void updateLastMessage(long groupId, boolean incrementUnread, ChatMessage lastMessage) {
        for (ChatGroupEntry entry : itemList) {
            if (entry.group.id == groupId) {
                if (incrementUnread) {
                    entry.unreadCount++;
                }
                entry.lastMessage = lastMessage;
                break;
            }
        }
        sortRows();
        refreshList(false);
    }

    void sortRows() {
        // Collections.sort is stable, so rows that compare equal keep their relative positions.
        Collections.sort(itemList, (lhs, rhs) -> compareGroups(lhs, rhs));
    }

    /**
     * Builds bare entries with zero unread, no last message, and tempKey and order both zero.
     * These sort and render as groups without messages.
     */
    void setGroups(List<ChatGroup> groups) {
        List<ChatGroupEntry> entries = new ArrayList<>();
        for (ChatGroup group : groups) {
            ChatGroupEntry e = new ChatGroupEntry();
            e.group = group;
            entries.add(e);
        }
        items = entries;
        notifyDataSetChanged();
    }

    /**
     * Like setGroups, but it fills in unread counts and each group's last message from dataStore.
     * No change notification is sent here.
     */
    void setGroupsWithDetails(List<ChatGroup> groups, LongSparseArray<Integer> unreadCounts, ChatDao dataStore) {
        items = new ArrayList<>();
        for (ChatGroup group : groups) {
            ChatGroupEntry e = new ChatGroupEntry();
            e.group = group;
            Integer count = unreadCounts.get(group.id);
            if (count != null) {
                e.unreadCount = count;
            }
            e.lastMessage = dataStore.getLastMessage(group.id);
            items.add(e);
        }
    }

    /**
     * Re-sorts and refreshes only when a row matched, since a cleared row may move below rows that
     * are still unread.
     */
    void clearUnread(long groupId) {
        boolean changed = false;
        for (ChatGroupEntry entry : itemList) {
            if (entry.group.id == groupId) {
                entry.unreadCount = 0;
                changed = true;
                break;
            }
        }

        if (changed) {
            sortRows();
            refreshList(false);
        }
    }

    /**
     * Rewrites the group id in place on the row holding tempKey. The entry keeps its tempKey, and
     * no refresh follows.
     */
    void replaceGroupId(long tempKey, long groupId) {
        for (ChatGroupEntry entry : itemList) {
            if (entry.tempKey == tempKey) {
                entry.group.id = groupId;
                break;
            }
        }
    }

    /**
     * Caches a row's child views once per inflated row.
     */
    private static class ChatGroupViewHolder {
        final TextView titleView;
        final TextView unreadView;
        final TextView descriptionView;
        final TextView lastMessageView;
        final ImageView subscribedView;
        final ImageView iconView;

        ChatGroupViewHolder(View view) {
            titleView = view.findViewById(R.id.chat_group_item);
            unreadView = view.findViewById(R.id.messageCount);
            descriptionView = view.findViewById(R.id.description);
            lastMessageView = view.findViewById(R.id.lastMessage);
            subscribedView = view.findViewById(R.id.subscribed);
            iconView = view.findViewById(android.R.id.icon);
        }
    }
}

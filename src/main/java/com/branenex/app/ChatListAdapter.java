package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.ChatMessage;
import com.branenex.model.SocietyGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for society chat groups; each row shows the group name, its unread count, its
 * latest message and its alert icon.
 */
class ChatListAdapter extends BaseItemAdapter<ChatListAdapter.ChatGroupItem> {
    ChatListAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Only the first group with a matching id is updated, and each call adds one to its unread
     * count. An unknown id changes no row, but the list is still refreshed.
     */
    void onNewMessage(long chatGroupId, ChatMessage message) {
        for (ChatGroupItem item : itemList) {
            if (item.group.chatGroupId == chatGroupId) {
                ++item.unreadCount;
                item.lastMessage = message;
                break;
            }
        }
        refreshList(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatGroupItem item = getItem(position);
        ChatViewHolder tag;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.society_group_chat_list_item, parent, false);
            tag = new ChatViewHolder(convertView);
            convertView.setTag(tag);
        } else {
            tag = (ChatViewHolder) convertView.getTag();
        }
        tag.name.setText(item.group.groupName);
        // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not they
        // have unread messages.
        if (item.unreadCount > 0) {
            tag.messageCount.setVisibility(View.VISIBLE);
            tag.messageCount.setText(String.valueOf(item.unreadCount));
        } else {
            tag.messageCount.setVisibility(View.INVISIBLE);
        }
        // A recycled row keeps the previous row's last-message text when this item has no last
        // message.
        if (item.lastMessage != null) {
            // Only messages with a positive addedBy get the sender's name as a prefix.
            if (item.lastMessage.addedBy > 0) {
                tag.lastMessage.setText(item.lastMessage.addedByName + ": " + item.lastMessage.message);
            } else {
                tag.lastMessage.setText(item.lastMessage.message);
            }
        }
        if (item.group.subscribed) {
            tag.subscribedIcon.setImageResource(R.drawable.chat_subscribed);
        } else {
            tag.subscribedIcon.setImageResource(R.drawable.no_alerts);
        }
        return convertView;
    }

    /**
     * Rebuilds the items from scratch. A group missing from the map keeps an unread count of 0,
     * and each group costs one last-message lookup in db.
     */
    void setGroups(List<SocietyGroup> groupList, LongSparseArray<Integer> unreadMessageMap, ChatDao db) {
        items = new ArrayList<>();
        for (SocietyGroup g : groupList) {
            ChatGroupItem item = new ChatGroupItem();
            item.group = g;
            Integer n = unreadMessageMap.get(item.group.chatGroupId);
            if (n != null) {
                item.unreadCount = n;
            }
            item.lastMessage = db.getLastMessage(item.group.chatGroupId);
            items.add(item);
        }
    }

    /**
     * The list is refreshed only when a group with this id exists.
     */
    void clearUnread(long chatGroupId) {
        boolean itemFound = false;
        for (ChatGroupItem item : itemList) {
            if (item.group.chatGroupId == chatGroupId) {
                item.unreadCount = 0;
                itemFound = true;
                break;
            }
        }
        if (itemFound) {
            refreshList(false);
        }
    }

    static class ChatViewHolder {
        final TextView name;
        final TextView lastMessage;
        final TextView messageCount;
        final ImageView subscribedIcon;
        public ChatViewHolder(View view) {
            this.name = view.findViewById(R.id.name);
            this.messageCount = view.findViewById(R.id.messageCount);
            this.lastMessage = view.findViewById(R.id.lastMessage);
            this.subscribedIcon = view.findViewById(R.id.subscribed);
        }
    }

    static class ChatGroupItem {
        SocietyGroup group;
        int unreadCount;
        ChatMessage lastMessage;
    }
}

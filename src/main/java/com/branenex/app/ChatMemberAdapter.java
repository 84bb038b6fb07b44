/*
 * Renders chat group members as list rows and forwards remove-button taps to a listener. Rows
 * reuse a cached holder. The remove button is shown and wired only when the adapter was built with
 * showDelete true, and each bind stores the row's member in that button's tag, so the shared
 * onClick can recover it. The member type picks the label and avatar: group types get fixed text
 * and drawables, and type 7 loads a user thumbnail from the session base URL.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.ChatGroupMember;

import app.api.ApiSession;

public class ChatMemberAdapter extends BaseItemAdapter<ChatGroupMember>
    implements View.OnClickListener {
    /**
     * Receives the member whose remove button was tapped.
     */
    private final ChatMemberRemoveListener listener;
    private final boolean removable;
    interface ChatMemberRemoveListener {
        void onMemberRemoveClick(ChatGroupMember member);
    }

    private static class ChatMemberViewHolder {
        final ImageView avatar;
        final TextView nameText;
        final ImageView removeButton;

        ChatMemberViewHolder(View view) {
            avatar = (ImageView) view.findViewById(android.R.id.icon);
            nameText = (TextView) view.findViewById(android.R.id.text1);
            removeButton = (ImageView) view.findViewById(android.R.id.icon1);
        }
    }

    ChatMemberAdapter(Activity activity, ChatMemberRemoveListener listener, boolean showDelete) {
        super(activity);
        this.listener = listener;
        removable = showDelete;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ChatGroupMember member = getItem(position);
        ChatMemberViewHolder holder;
        // Visibility and click wiring happen once per inflated view. Recycled views keep them,
        // which holds because removable never changes after construction.
        if(view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.chat_member_item, parent, false);
            holder = new ChatMemberViewHolder(view);
            view.setTag(holder);
            if(removable) {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(this);
            }
        } else
            holder = (ChatMemberViewHolder) view.getTag();
        holder.nameText.setText(member.name);
        // Runs before the switch, so any image request tied to this recycled avatar is cleared
        // before a new image is set.
        RequestManagers.forActivity(activity).clear(holder.avatar);
        switch(member.memberType) {
            // Types 3, 4 and 5 replace the member name set above with a fixed group label, while
            // other types keep member.name. A type not listed here sets no avatar, so the view
            // keeps whatever image it already held.
            case 3:
                holder.nameText.setText("Management Committee");
                holder.avatar.setImageResource(R.drawable.admin_and_managers);
                break;
            case 4:
                holder.nameText.setText("All Flat Owners");
                holder.avatar.setImageResource(R.drawable.all_flat_owner);
                break;
            case 5:
                holder.nameText.setText("All Society Members");
                holder.avatar.setImageResource(R.drawable.all_members);
                break;
            case 1:
                holder.avatar.setImageResource(R.drawable.select_flat);
                break;
            case 2:
                holder.avatar.setImageResource(R.drawable.select_society_block);
                break;
            case 7:
                ApiSession apiSession = ApiSession.getInstance();
                RequestManagers.forActivity(activity).load(apiSession.getBaseUrl() +
                    "/rest/users/" + member.memberId + "/photo/thumbnail").into(holder.avatar);
                break;
            case 0:
                holder.avatar.setImageResource(R.drawable.apartment);
                break;
        }
        // Set on every bind because the button on a recycled view would otherwise still be tagged
        // with its previous member.
        holder.removeButton.setTag(member);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the member bound in getView.
        ChatGroupMember chatGroupMember = (ChatGroupMember) v.getTag();
        listener.onMemberRemoveClick(chatGroupMember);
    }
}

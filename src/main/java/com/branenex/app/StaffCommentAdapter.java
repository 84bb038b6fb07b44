/*
 * Binds staff comments to list rows with the author, the comment's age, its text and an avatar,
 * and gives each row one action icon. Comments written by the signed-in user show "You" and a
 * delete icon. Other comments show the author's name and a flag icon. Tapping the icon reports the
 * comment id to the StaffCommentActions passed in.
 */
package com.branenex.app;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.StaffComment;

import app.api.ApiSession;

import com.bumptech.glide.signature.ObjectKey;

import java.util.Date;

class StaffCommentAdapter extends BaseItemAdapter<StaffComment> {
    interface StaffCommentActions {
        void onDelete(long commentId);
        void onFlag(long commentId);
    }

    private long currentUserId;

    private StaffCommentActions actions;

    StaffCommentAdapter(Activity activity, StaffCommentActions actions) {
        super(activity);
        // Read once at construction; each row compares its comment's addedBy against this value,
        // so a later change of signed-in user is not seen by this adapter.
        this.currentUserId = SessionHelper.loadUser(activity).id;
        this.actions = actions;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final StaffComment staffComment = this.getItem(i);
        StaffCommentViewHolder objectViewHolder = null;
        if (null == view) {
            view = this.activity.getLayoutInflater().inflate(R.layout.staff_comment_list_item, viewGroup, false);
            objectViewHolder = new StaffCommentViewHolder(view);
            view.setTag(objectViewHolder);
        } else {
            objectViewHolder = (StaffCommentViewHolder) view.getTag();
        }
        // Both branches set the text and the icon, so a recycled row never keeps the other kind's
        // look.
        if (staffComment.addedBy == this.currentUserId) {
            objectViewHolder.authorText.setText("You");
            objectViewHolder.actionIcon.setImageResource(android.R.drawable.ic_menu_delete);
        } else {
            objectViewHolder.authorText.setText(staffComment.addedByName);
            objectViewHolder.actionIcon.setImageResource(R.drawable.flat_inappropriate);
        }
        objectViewHolder.commentText.setText(staffComment.comment);
        long addedOn = staffComment.addedOn.getTime();
        long currentTime = new Date().getTime();
        // addedOn must be set. The age is phrased relative to now at one-second resolution, so a
        // comment added 90 seconds ago reads as one minute ago.
        CharSequence addedOnRel = DateUtils.getRelativeTimeSpanString(addedOn, currentTime, DateUtils.SECOND_IN_MILLIS);
        objectViewHolder.timeText.setText(addedOnRel);
        // Using addedOn as the cache signature keeps one cached thumbnail per comment time, so a
        // newer comment by the same user fetches the photo again.
        RequestManagers.forActivity(activity)
                .load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + staffComment.addedBy + "/photo/thumbnail")
                .signature(new ObjectKey(staffComment.addedOn))
                .into(objectViewHolder.avatarView);
        // A new listener is set on every bind so a recycled icon acts on the comment now shown in
        // its row.
        objectViewHolder.actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (staffComment.addedBy == currentUserId) {
                    // delete comment
                    actions.onDelete(staffComment.id);
                } else {
                    // flag comment
                    actions.onFlag(staffComment.id);
                }
            }
        });
        return view;
    }

    private static class StaffCommentViewHolder {
        final ImageView avatarView;
        final TextView authorText;
        final TextView timeText;
        final TextView commentText;
        final ImageView actionIcon;
        StaffCommentViewHolder(View layout) {
            this.avatarView = (ImageView) layout.findViewById(android.R.id.icon);
            this.authorText = (TextView) layout.findViewById(android.R.id.text1);
            this.timeText = (TextView) layout.findViewById(android.R.id.text2);
            this.commentText = (TextView) layout.findViewById(R.id.comment);
            this.actionIcon = (ImageView) layout.findViewById(android.R.id.icon1);
        }
    }
}

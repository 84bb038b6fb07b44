/*
 * Lists apartment members with photo, name, role, mobile and email, and passes call and email taps
 * to a UserCallback. The items live in a list owned by the adapter and replaced through
 * setMembers. Rows are recycled through a MemberViewHolder kept as the view tag. The call button
 * appears for any non-empty mobile. The mail button also needs a non-empty email, and either a
 * visible contact or showHiddenContacts set. Thumbnails are loaded through Glide from the API
 * session's base URL.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.ApartmentMemberDetail;

import app.api.ApiSession;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

class MemberListAdapter extends BaseAdapter {
    private final Activity activity;
    private final UserCallback actions;
    private final boolean showHiddenContacts;
    private final List<ApartmentMemberDetail> members;

    MemberListAdapter(final Activity activity, UserCallback actions, boolean showHiddenContacts) {
        this.activity = activity;
        //noinspection Convert2Diamond
        members = new ArrayList<ApartmentMemberDetail>();
        this.actions = actions;
        this.showHiddenContacts = showHiddenContacts;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public ApartmentMemberDetail getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id does not stay with a member across setMembers.
        return position;
    }

    /**
     * Returns the internal list itself, so changes made through it change the adapter's data
     * directly.
     */
    List<ApartmentMemberDetail> getMembers() {
        return members;
    }

    /**
     * Copies the given items into the owned list. No change notification is sent from here.
     */
    void setMembers(List<ApartmentMemberDetail> members) {
        this.members.clear();
        this.members.addAll(members);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        MemberViewHolder holder;

        final ApartmentMemberDetail member = getItem(position);

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.apartment_member_list_item, viewGroup, false);
            holder = new MemberViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (MemberViewHolder) view.getTag();
        }

        holder.nameView.setText(member.userInfo.name);
        holder.roleView.setText(DialogUtils.memberTypeLabel(activity, member.memberInfo.memberType, member.memberInfo.subType));

        final String mobile = member.userInfo.mobile;
        holder.mobileView.setText(mobile);
        // Visibility is set in both branches on every bind, because a recycled row may still show
        // the previous member's button state.
        if (!mobile.isEmpty()) {
            holder.callButton.setVisibility(View.VISIBLE);
            // A new listener is created on each bind so that it captures this row's member.
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actions.onCallUserRequested(member.userInfo);
                }
            });
        } else {
            holder.callButton.setVisibility(View.GONE);
        }

        final String email = member.userInfo.email;
        holder.emailView.setText(email);
        // The email text is always shown; only the send button depends on these conditions.
        if (email != null && !email.isEmpty() && (showHiddenContacts || !member.userInfo.hideContact)) {
            holder.sendMailButton.setVisibility(View.VISIBLE);
            holder.sendMailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actions.onEmailRequested(email);
                }
            });
        } else {
            holder.sendMailButton.setVisibility(View.GONE);
        }

        // For example, user id 7 gives base URL + "/rest/users/7/photo/thumbnail".
        String url = ApiSession.getInstance().getBaseUrl() + "/rest/users/" + member.userInfo.id + "/photo/thumbnail";
        // The signature is built from modifiedOn, so a changed value makes Glide treat the image
        // as new instead of reusing the cached thumbnail.
        RequestManagers.forActivity(activity).load(url).signature(new ObjectKey(member.userInfo.modifiedOn)).into(holder.photoView);

        return view;
    }

    private static class MemberViewHolder {
        final ImageView photoView;
        final TextView nameView;
        final TextView roleView;
        final TextView mobileView;
        final TextView emailView;
        final View callButton;
        final View sendMailButton;

        /**
         * Looks up the child views once, when the row is inflated.
         */
        MemberViewHolder(View view) {
            photoView = (ImageView) view.findViewById(android.R.id.icon);
            nameView = (TextView) view.findViewById(android.R.id.text1);
            roleView = (TextView) view.findViewById(android.R.id.text2);

            mobileView = (TextView) view.findViewById(R.id.mobileNo);
            emailView = (TextView) view.findViewById(R.id.email);
            sendMailButton = view.findViewById(R.id.sendMail);
            callButton = view.findViewById(R.id.callContact);
            view.findViewById(R.id.hideContact);
        }
    }
}

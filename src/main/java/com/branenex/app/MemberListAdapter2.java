/*
 * List adapter that renders MemberDirectoryEntry rows with name, formatted mobile, email, role,
 * flat names, a hidden-contact marker and a photo. Each entry caches its formatted mobile in role
 * and its joined flat names in displayName, so later binds reuse them. Call and email taps are
 * passed to the UserCallback. showHiddenContacts decides whether the email of a user who hides
 * contact details is shown.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.branenex.model.MemberDirectoryFlatItem;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.User;

import app.api.ApiSession;

class MemberListAdapter2 extends BaseItemAdapter<MemberDirectoryEntry> {
    private final UserCallback listener;
    /**
     * When false, users with hideContact set get their email text and mail button hidden.
     */
    private final boolean showHiddenContacts;

    MemberListAdapter2(Activity activity, UserCallback listener, boolean showHiddenContacts) {
        super(activity);
        this.listener = listener;
        this.showHiddenContacts = showHiddenContacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberDirectoryEntry entry = getItem(position);
        MemberViewHolder holder;
        // Rows are recycled: a new row is inflated only when none is offered, and its holder rides
        // in the view tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.society_member_list_item, parent, false);
            holder = new MemberViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        SocietyMemberDetail memberDto = entry.member;
        User user = memberDto.userInfo;
        holder.nameView.setText(user.name);
        // entry.role serves as the cache for the formatted mobile text; null means it has not been
        // built yet, so formatting runs once per entry.
        if (entry.role == null) {
            entry.role = PhoneNumbers.formatMobile(user);
        }
        String mobile = entry.role;
        holder.mobileView.setText(mobile);
        // The listener is replaced on every bind because a recycled row may now show another user.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call button passes the user to onCallUserRequested rather than a number.
                listener.onCallUserRequested(user);
            }
        });
        String email = user.email;
        holder.emailView.setText(email);
        // && binds tighter than ||, so email is hidden when it is null or empty, or when
        // showHiddenContacts is false and the user hides contact; mobile and call button stay
        // visible either way.
        if (email == null || email.isEmpty() || !showHiddenContacts && user.hideContact) {
            holder.sendMailButton.setVisibility(View.GONE);
            holder.emailView.setVisibility(View.GONE);
        } else {
            holder.sendMailButton.setVisibility(View.VISIBLE);
            holder.emailView.setVisibility(View.VISIBLE);
            holder.sendMailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onEmailRequested(email);
                }
            });
        }
        // An empty role falls back to a label derived from the member type; role must be non-null
        // here.
        if (memberDto.memberInfo.role.isEmpty()) {
            holder.roleView.setText(DialogUtils.societyMemberTypeLabel(activity, memberDto.memberInfo.memberType));
        } else {
            holder.roleView.setText(memberDto.memberInfo.role);
        }
        // displayName null means not yet built; flats "A-101" and "B-202" become "A-101, B-202",
        // and no flats give "", which hides the flat view.
        if (entry.displayName == null) {
            if (entry.apartments.isEmpty()) {
                entry.displayName = "";
            } else {
                StringBuilder s = new StringBuilder();
                for (MemberDirectoryFlatItem info : entry.apartments) {
                    String flat = info.apartment.shortName;
                    if (s.length() > 0) {
                        s.append(", ");
                    }
                    s.append(flat);
                }
                entry.displayName = s.toString();
            }
        }
        if (entry.displayName.isEmpty()) {
            holder.flatView.setVisibility(View.GONE);
        } else {
            holder.flatView.setVisibility(View.VISIBLE);
            holder.flatView.setText(entry.displayName);
        }

        // The marker reflects hideContact alone, whatever showHiddenContacts is.
        if (user.hideContact) {
            holder.hideContactView.setVisibility(View.VISIBLE);
        } else {
            holder.hideContactView.setVisibility(View.GONE);
        }

        // For user id 42 the path is base URL plus "/rest/users/42/photo/thumbnail"; the
        // modifiedOn signature makes Glide treat a changed user as a new cache entry.
        String baseUrl = ApiSession.getInstance().getBaseUrl();
        String photoUrl = baseUrl + "/rest/users/" + user.id + "/photo/thumbnail";
        RequestManagers.forActivity(activity)
                .load(photoUrl)
                .signature(new ObjectKey(user.modifiedOn))
                .into(holder.photoView);
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated.
     */
    private static class MemberViewHolder {
        final ImageView photoView;
        final TextView nameView;
        final TextView flatView;
        final TextView emailView;
        final TextView mobileView;
        final TextView roleView;
        final View sendMailButton;
        final View callButton;
        final View hideContactView;

        MemberViewHolder(View view) {
            photoView = view.findViewById(android.R.id.icon);
            nameView = view.findViewById(R.id.memberName);
            flatView = view.findViewById(R.id.flat);
            emailView = view.findViewById(R.id.email);
            mobileView = view.findViewById(R.id.mobileNo);
            roleView = view.findViewById(R.id.member_role);
            sendMailButton = view.findViewById(R.id.sendMail);
            callButton = view.findViewById(R.id.callContact);
            hideContactView = view.findViewById(R.id.hideContact);
        }
    }
}

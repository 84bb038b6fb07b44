/*
 * Lists apartment members with name and member-type label, a phone line shown in full or masked,
 * and a thumbnail photo fetched from the API server. Row views are reused through a holder in each
 * view's tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.ApartmentMember;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.User;

import app.api.ApiSession;

public class MemberAdapter extends BaseItemAdapter<ApartmentMemberDetail> {
    /**
     * When true, every mobile number is shown unmasked and both maskContacts and the user's
     * hideContact are ignored.
     */
    private final boolean showAllContacts;
    /**
     * When showAllContacts is false, this masks every member's number, not only those who hide
     * their contact.
     */
    private final boolean maskContacts;

    static class MemberViewHolder {
        final ImageView photoView;
        final TextView nameView;
        final TextView contactView;

        MemberViewHolder(View itemView) {
            photoView = (ImageView)itemView.findViewById(android.R.id.icon);
            nameView = (TextView)itemView.findViewById(android.R.id.text1);
            contactView = (TextView)itemView.findViewById(android.R.id.text2);
        }
    }

    MemberAdapter(Activity activity, boolean showAllContacts, boolean maskContacts) {
        super(activity);
        this.showAllContacts = showAllContacts;
        this.maskContacts = maskContacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApartmentMemberDetail m = getItem(position);
        MemberViewHolder tag;
        if (convertView == null) {
            LayoutInflater li = activity.getLayoutInflater();
            convertView = li.inflate(R.layout.call_flat_list_item, parent, false);
            tag = new MemberViewHolder(convertView);
            convertView.setTag(tag);
        } else {
            tag = (MemberViewHolder) convertView.getTag();
        }

        ApartmentMember memberInfo = m.memberInfo;
        tag.nameView.setText(m.userInfo.name + " - " + DialogUtils.memberTypeLabel(activity, memberInfo.memberType, memberInfo.subType));
        // A missing or empty mobile sets blank text, so a recycled row never keeps another
        // member's number.
        if (m.userInfo.mobile != null && !m.userInfo.mobile.isEmpty()) {
            if (showAllContacts) {
                tag.contactView.setText(PhoneNumbers.formatMobile(m.userInfo));
            } else {
                User userInfo = m.userInfo;
                if (userInfo.hideContact || maskContacts) {
                    // The number is masked by maskDigits first and then given the dial code, so
                    // the dial code stays readable.
                    tag.contactView.setText(PhoneNumbers.formatWithDialCode(userInfo.dialCode,
                            PhoneNumbers.maskDigits(userInfo.mobile)));
                } else {
                    tag.contactView.setText(PhoneNumbers.formatMobile(userInfo));
                }
            }
        } else {
            tag.contactView.setText("");
        }
        // The thumbnail URL is built from the session base URL and the user id. The LongCacheKey
        // made from userInfo.photo is the request signature, so a changed photo value loads a
        // fresh image instead of a cached one.
        RequestManagers.forActivity(activity).load(
                ApiSession.
                        getInstance().getBaseUrl() +
                        "/rest/users/" + m.userInfo.id + "/photo/thumbnail").
                signature(new LongCacheKey( m.userInfo.photo)).
                into(tag.photoView);

        return convertView;
    }
}

/*
 * Shows a society's staff as rows with photo, name, phone number, role or address, and presence.
 * Each row also carries fingerprint, ID-proof and photo-warning markers. updateStaff replaces the
 * list and redraws, and getView binds one row through a cached holder. Call and presence taps go
 * to a single onClick, which reads the row's data back from the tapped view's tag and forwards it
 * to StaffActionListener. It does nothing when no listener was given.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.SocietyStaff;

import app.api.ApiSession;

import java.util.List;

class StaffListAdapter extends BaseItemAdapter<SocietyStaff> implements View.OnClickListener {
    interface StaffActionListener extends UserCallback {
        void onStaffImageClick(SocietyStaff staff);
    }

    /**
     * Built once per adapter with the society id already in it; only the {staffId} placeholder is
     * replaced per row.
     */
    private final String photoUrlTemplate;
    private final StaffActionListener listener;

    StaffListAdapter(Activity context, long societyId, StaffActionListener listener) {
        super(context);
        this.photoUrlTemplate = ApiSession.getInstance().getBaseUrl() + "/rest/staff/{staffId}/image/thumbnail?xid=" + societyId;
        this.listener = listener;
    }

    /**
     * Keeps the given list object itself rather than a copy, so later changes to that list show on
     * the next redraw.
     */
    void updateStaff(List<SocietyStaff> staffList) {
        this.items = staffList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SocietyStaff staff = getItem(position);
        StaffViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.society_staff_list_item, parent, false);
            holder = new StaffViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (StaffViewHolder) convertView.getTag();
        }
        holder.nameView.setText(staff.name);
        String contactNumber = PhoneNumbers.formatWithDialCode(staff.dialCode, staff.mobile);
        holder.contactView.setText(contactNumber);
        String role = staff.role;
        // The role, when present, takes the place of the address; only one of them is shown.
        if (role == null || role.isEmpty()) {
            holder.addressView.setText(staff.address);
        } else {
            holder.addressView.setText(staff.role);
        }
        if (staff.photo > 0) {
            // Example: staff id 7 in society 3 loads the base URL +
            // "/rest/staff/7/image/thumbnail?xid=3".
            String photoUrl = photoUrlTemplate.replace("{staffId}", String.valueOf(staff.id));
            RequestManagers.forActivity(activity).load(photoUrl).circleCrop().signature(new LongCacheKey(staff.photo)).into(holder.photo);
            if (staff.badPhoto) {
                holder.badPhotoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.badPhotoIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            // Without a photo the warning icon is always hidden. For saved staff, gender 2 picks
            // the female picture, and every other gender value gets the default one.
            holder.badPhotoIcon.setVisibility(View.INVISIBLE);
            int drawableId;
            // for new staff (no id), show add photo icon
            if (staff.id <= 0) {
                drawableId = R.drawable.member_add_request;
            } else {
                // load default picture for male and female
                drawableId = staff.gender == 2
                        ? R.drawable.profile_pic_female
                        : R.drawable.profile_pic;
            }
            RequestManagers.forActivity(activity).load(drawableId).circleCrop().into(holder.photo);
        }

        // The call button stays in the layout as INVISIBLE when unavailable. Its tag carries the
        // formatted number that onClick passes to onCallRequested.
        if (listener == null || contactNumber.isEmpty()) {
            holder.callView.setVisibility(View.INVISIBLE);
        } else {
            holder.callView.setVisibility(View.VISIBLE);
            holder.callView.setTag(contactNumber);
            holder.callView.setOnClickListener(this);
        }

        if (staff.fingerPrint1 > 0) {
            holder.fingerprintIcon.setVisibility(View.VISIBLE);
        } else {
            holder.fingerprintIcon.setVisibility(View.INVISIBLE);
        }
        // The ID-proof marker shows only when a proof exists (idProof above zero) and is not yet
        // approved. Unlike the other markers it uses GONE, so it takes no space when hidden.
        if (staff.idProof <= 0 || staff.idApproved) {
            holder.idProofIcon.setVisibility(View.GONE);
        } else {
            holder.idProofIcon.setVisibility(View.VISIBLE);
        }
        if (staff.present) {
            holder.presenceIcon.setImageResource(R.drawable.present);
        } else {
            holder.presenceIcon.setImageResource(R.drawable.absent);
        }
        // The listener is attached even when none was given; onClick then returns early.
        holder.presenceIcon.setTag(staff);
        holder.presenceIcon.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // Dispatch is by view id, so these ids must match the ones StaffViewHolder looks up.
        int viewId = v.getId();
        if (viewId == R.id.callContact) {
            String contact = (String) v.getTag();
            listener.onCallRequested(contact);
        } else if (viewId == R.id.image1) {
            SocietyStaff staff = (SocietyStaff) v.getTag();
            listener.onStaffImageClick(staff);
        }
    }

    private static class StaffViewHolder {
        final ImageView photo;
        final ImageView presenceIcon;
        final TextView nameView;
        final TextView contactView;
        final TextView addressView;
        final View callView;
        final ImageView fingerprintIcon;
        final View idProofIcon;
        final View badPhotoIcon;

        StaffViewHolder(View view) {
            photo = view.findViewById(android.R.id.icon);
            presenceIcon = view.findViewById(R.id.image1);
            nameView = view.findViewById(R.id.name);
            contactView = view.findViewById(R.id.contact);
            addressView = view.findViewById(R.id.address);
            callView = view.findViewById(R.id.callContact);
            fingerprintIcon = view.findViewById(android.R.id.icon1);
            idProofIcon = view.findViewById(android.R.id.icon2);
            badPhotoIcon = view.findViewById(android.R.id.empty);
        }
    }
}

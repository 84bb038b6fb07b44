/*
 * Binds UserApartment items into list rows that show a member type label and the flat's short
 * name, and reports taps on a row's icon to a listener. Rows are recycled through a ViewHolder
 * kept as the view tag. The icon's tag carries the item bound to that row, so one shared click
 * handler can tell which flat was tapped.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.UserApartment;

class ApartmentMemberFlatAdapter extends BaseItemAdapter<UserApartment> implements View.OnClickListener {
    private final OnFlatClickListener listener;

    public interface OnFlatClickListener {
        void onFlatClick(UserApartment apartment);
    }

    ApartmentMemberFlatAdapter(final Activity activity, OnFlatClickListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        UserApartment flat = getItem(position);

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.society_member_flat_list_item, viewGroup, false);
            holder = new ViewHolder(view);
            // The adapter itself handles the click and is attached only when the row is inflated,
            // so recycled rows keep it.
            holder.iconView.setOnClickListener(this);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The title reads as the member type label, then " of ", then the flat's short name.
        holder.titleView.setText(
                DialogUtils.memberTypeLabel(activity, flat.member.memberType, flat.member.subType)
                        + " of " + flat.apartment.shortName);
        // This tag is reset on every bind, so a recycled row reports the flat it shows now and not
        // the one it was created for.
        holder.iconView.setTag(flat);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Reads back the item that getView stored on the icon.
        UserApartment apartment = (UserApartment) view.getTag();
        listener.onFlatClick(apartment);
    }

    private static class ViewHolder {
        final TextView titleView;
        final ImageView iconView;

        ViewHolder(View view) {
            titleView = (TextView) view.findViewById(android.R.id.text1);
            iconView = (ImageView) view.findViewById(android.R.id.icon1);
        }
    }
}

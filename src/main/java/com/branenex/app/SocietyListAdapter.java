/*
 * Shows societies as list rows with a combined name, optional address lines, a city, state and pin
 * line, the country and a picture. setSocieties installs the list, getItemId reports each
 * society's own id, and getView binds a row through a cached SocietyViewHolder. The picture comes
 * from the server when the society has an image file; otherwise a bundled drawable is shown.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.Society;

import app.api.ApiSession;

import java.util.List;

class SocietyListAdapter extends BaseItemAdapter<Society> {

    SocietyListAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Stores the given list reference as the items; no redraw is requested here.
     */
    public void setSocieties(List<Society> societies) {
        items = societies;
    }

    @Override
    public long getItemId(int position) {
        return itemList.get(position).id;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Society item = getItem(position);

        final SocietyViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.public_society_list_item, parent, false);
            holder = new SocietyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SocietyViewHolder) convertView.getTag();
        }

        holder.name.setText(item.uniqueName + "-" + item.name);

        // Each address line is hidden when null or empty and made visible otherwise, which resets
        // recycled rows that hid it before.
        String address1 = item.addressLine1;
        if (address1 != null && !address1.isEmpty()) {
            holder.address1.setText(address1);
            holder.address1.setVisibility(View.VISIBLE);
        } else {
            holder.address1.setVisibility(View.GONE);
        }

        String address2 = item.addressLine2;
        if (address2 != null && !address2.isEmpty()) {
            holder.address2.setText(address2);
            holder.address2.setVisibility(View.VISIBLE);
        } else {
            holder.address2.setVisibility(View.GONE);
        }

        // With city X, an empty state and pin 123456, the line reads "X, Pin Code: 123456"; a
        // non-empty state adds ", state" after the city.
        String addressDetails = "" + item.city;
        String state = item.state;

        if (state != null && !state.isEmpty()) {
            addressDetails += ", " + state;
        }

        addressDetails += ", Pin Code: " + item.pinCode;
        holder.addressDetails.setText(addressDetails);

        holder.country.setText(item.country);

        RequestManagers.forActivity(activity).clear(holder.picture);
        if (item.imageFileId > 0) {
            // For each row with an image, the session is initialized with the base URL from
            // ApiConfig, and the image URL is built from the society id.
            ApiSession session = ApiSession.initialize(activity.getApplicationContext(), ApiConfig.getBaseUrl());

            final String imageUrl = session.getBaseUrl() + "/rest/societies/" + item.id + "/image";
            RequestManagers.forActivity(activity)
                    .load(imageUrl).into(holder.picture);
        } else {
            holder.picture.setImageResource(R.drawable.apartment);
        }


        return convertView;
    }

    static class SocietyViewHolder {
        final TextView name;
        final TextView address1;
        final TextView address2;
        final TextView addressDetails;
        final TextView country;
        final ImageView picture;

        public SocietyViewHolder(View v) {
            name = (TextView) v.findViewById(R.id.friendlyName);
            address1 = (TextView) v.findViewById(R.id.address1);
            address2 = (TextView) v.findViewById(R.id.address2);
            addressDetails = (TextView) v.findViewById(R.id.addressDetails);
            country = (TextView) v.findViewById(R.id.country);
            picture = (ImageView) v.findViewById(R.id.profilePicture);
        }
    }
}

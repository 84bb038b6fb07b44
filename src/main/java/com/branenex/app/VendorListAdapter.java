/*
 * Shows vendors as list rows with a name, an optional description and an optional contact line,
 * binding each row through a cached VendorViewHolder.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.Vendor;

class VendorListAdapter extends BaseItemAdapter<Vendor> {
    VendorListAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Holds the three text views, found once when a row is inflated.
     */
    private static class VendorViewHolder {
        final TextView name;
        final TextView description;
        final TextView contact;

        VendorViewHolder(View v) {
            name = (TextView) v.findViewById(R.id.name);
            description = (TextView)v.findViewById(R.id.description);
            contact = (TextView)v.findViewById(R.id.contact);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Vendor item = getItem(position);

        final VendorViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.vendor_list_item, parent, false);
            holder = new VendorViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VendorViewHolder) convertView.getTag();
        }

        holder.name.setText(item.name);
        holder.description.setText(item.description);

        // The description is shown only for non-null, non-empty text. Both branches set
        // visibility, so a recycled row never keeps the previous vendor's state.
        String description = item.description;
        if (description != null && !description.isEmpty()) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Only contact1 decides whether the contact line appears; the text is the resource label
        // followed by contact1, formatted with dialCode1 by PhoneNumbers.
        String phoneNumber1 = item.contact1;

        if (phoneNumber1 != null && !phoneNumber1.isEmpty()) {
            holder.contact.setText(activity.getString(R.string.contact_with_colon) + PhoneNumbers.formatWithDialCode(item.dialCode1, item.contact1));
            holder.contact.setVisibility(View.VISIBLE);
        } else {
            holder.contact.setVisibility(View.GONE);
        }
        return convertView;
    }

}

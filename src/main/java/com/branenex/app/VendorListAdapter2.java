/*
 * BaseAdapter that renders vendors from a list it owns, filled through setVendors. Each row shows
 * the name and, only when non-empty, the description, the phone number with a call button and the
 * email with a send button. Tapping call passes the number with its dial code to onCallRequested,
 * and tapping send passes the plain email to onEmailRequested. Item ids are list positions.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.Vendor;

import java.util.ArrayList;
import java.util.List;

class VendorListAdapter2 extends BaseAdapter {
    private final Activity activity;
    /**
     * The adapter keeps its own list; setVendors copies into it, so later changes to the caller's
     * list have no effect until the next call.
     */
    private final List<Vendor> vendors;
    private final UserCallback listener;
    VendorListAdapter2(Activity activity, UserCallback listener) {
        this.activity = activity;
        this.vendors = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public Vendor getItem(int position) {
        return vendors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever filtering reorders or removes rows.
        return position;
    }
    
    /**
     * Updates the list of vendors displayed by the adapter.
     * Clears the current list and adds all vendors from the provided list.
     * After calling this, notifyDataSetChanged() must be called to refresh the UI.
     */
    void setVendors(List<Vendor> vendors) {
        // Clearing first replaces the old contents instead of appending to them.
        this.vendors.clear();
        this.vendors.addAll(vendors);
    }

    @Override
    public int getCount() {
        return vendors.size();
    }

    /**
     * Returns the view for a vendor item at the given position.
     * Inflates the vendor list item layout if needed, binds vendor data and contact actions to the views viewholder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled; a new row is inflated only when no view is offered, and its holder is
        // kept in the tag.
        Vendor vendor = getItem(position);
        VendorViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.society_vendor_list_item, parent, false);
            holder = new VendorViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VendorViewHolder) convertView.getTag();
        }
        holder.nameView.setText(vendor.name);
        holder.descriptionView.setText(vendor.description);
        String description = vendor.description;
        // A null or empty description hides the view so it takes no space.
        if (description == null || description.isEmpty()) {
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.descriptionView.setText(vendor.description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        // contact1 alone decides whether the phone row and call button appear.
        String contact = vendor.contact1;
        if (contact == null || contact.isEmpty()) {
            holder.contactView.setVisibility(View.GONE);
            holder.callContactButton.setVisibility(View.GONE);
        } else {
            // The number shown and the one passed to onCallRequested are built the same way from
            // dialCode1 and contact1.
            holder.contactView.setText(PhoneNumbers.formatWithDialCode(vendor.dialCode1, vendor.contact1));
            holder.contactView.setVisibility(View.VISIBLE);
            holder.callContactButton.setVisibility(View.VISIBLE);
            // The listener is replaced on each bind because a recycled row may show another
            // vendor.
            holder.callContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCallRequested(PhoneNumbers.formatWithDialCode(vendor.dialCode1, vendor.contact1));
                }
            });
        }
        String email = vendor.email;
        if (email == null || email.isEmpty()) {
            holder.emailView.setVisibility(View.GONE);
            holder.sendMailButton.setVisibility(View.GONE);
        } else {
            // The label from the string resource is prefixed to the address in the text only.
            holder.emailView.setText(activity.getString(R.string.email_with_colon) + vendor.email);
            holder.emailView.setVisibility(View.VISIBLE);
            holder.sendMailButton.setVisibility(View.VISIBLE);
            holder.sendMailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The raw address, without the label, is what the callback receives.
                    listener.onEmailRequested(vendor.email);
                }
            });
        }
        return convertView;
    }

    /**
     * Caches the row's child views so lookups run only when a row is inflated.
     */
    private static class VendorViewHolder {
        final TextView nameView;
        final TextView descriptionView;
        final TextView contactView;
        final TextView emailView;
        final ImageView sendMailButton;
        final ImageView callContactButton;

        VendorViewHolder(View view)  {
            nameView = view.findViewById(R.id.name);
            descriptionView = view.findViewById(R.id.description);
            contactView = view.findViewById(R.id.contact);
            emailView = view.findViewById(R.id.email);
            sendMailButton = view.findViewById(R.id.sendMail);
            callContactButton = view.findViewById(R.id.callContact);
        }
    }
}

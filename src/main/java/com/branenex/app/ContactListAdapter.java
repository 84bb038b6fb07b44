/*
 * Lists emergency contacts with name, role, an optional phone number with a call icon, and an
 * optional extension. The adapter keeps its own copy of the contacts, filled by setContacts. A tap
 * on the call icon passes that row's number to the UserCallback given at construction.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.EmergencyContact;

import java.util.ArrayList;
import java.util.List;

class ContactListAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<EmergencyContact> contacts;
    private final UserCallback callListener;

    ContactListAdapter(Activity activity, UserCallback callUs) {
        this.activity = activity;
        this.contacts = new ArrayList<>();
        this.callListener = callUs;
    }

    @Override
    public EmergencyContact getItem(int position) {
        return contacts.get(position);
    }

    /**
     * Replaces the whole list but does not notify, so the caller must call notifyDataSetChanged
     * afterwards.
     */
    void setContacts(List<EmergencyContact> contactList) {
        contacts.clear();
        contacts.addAll(contactList);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EmergencyContact item = getItem(position);
        ContactViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.emergency_contact_list_item, parent, false);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        holder.nameView.setText(item.name);
        holder.roleView.setText(item.role);

        // The click listener is set again on each bind so that it captures this row's contact.
        // Without a number, the call icon turns INVISIBLE, which keeps its space, while the number
        // text is removed with GONE.
        if (item.contact != null && !item.contact.isEmpty()) {
            holder.contactView.setText(item.contact);
            holder.callView.setVisibility(View.VISIBLE);
            holder.contactView.setVisibility(View.VISIBLE);
            holder.callView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callListener.onCallRequested(item.contact);
                }
            });
        } else {
            holder.contactView.setText("");
            holder.contactView.setVisibility(View.GONE);
            holder.callView.setVisibility(View.INVISIBLE);
        }

        if (item.extension != null && !item.extension.isEmpty()) {
            holder.extensionView.setVisibility(View.VISIBLE);
            // Shows the localized label, a space and the extension, for example the label followed
            // by "204".
            holder.extensionView.setText(activity.getString(R.string.ext_with_colon) + " " + item.extension);
        } else {
            holder.extensionView.setVisibility(View.GONE);
            holder.extensionView.setText("");
        }
        return convertView;
    }

    private static class ContactViewHolder {
        final TextView nameView;
        final TextView roleView;
        final TextView contactView;
        final TextView extensionView;
        final ImageView callView;

        ContactViewHolder(View item) {
            this.nameView = item.findViewById(R.id.name);
            this.roleView = item.findViewById(R.id.role);
            this.contactView = item.findViewById(R.id.contact);
            this.extensionView = item.findViewById(R.id.extension);
            this.callView = item.findViewById(R.id.callContact);
        }
    }
}

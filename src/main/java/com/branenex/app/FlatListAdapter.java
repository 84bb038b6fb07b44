/*
 * Shows a society's flats as list rows. Each row has the flat number, allocation status,
 * extension, owner name and photo, an optional note, and mail, call and message buttons.
 * buildItems turns directory entries into FlatListItem rows with status and extension text
 * prepared, and updateItems installs a list and redraws. One onClick method serves every action
 * button: each button carries its item in its tag, set on every bind, and the click is routed to
 * FlatActionListener by view id.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.FlatDirectoryItem;

import app.api.ApiSession;

import java.util.ArrayList;
import java.util.List;

class FlatListAdapter extends BaseItemAdapter<FlatListItem> implements View.OnClickListener {
    private final FlatActionListener listener;
    /**
     * These flags are fixed at construction and read when a row is inflated, so changing them
     * needs a new adapter.
     */
    private final boolean showMailAction;
    private final boolean showCallAction;
    private final boolean showMessageAction;
    /**
     * Set by updateItems; when true, every note is hidden regardless of its text.
     */
    private boolean hideContactInfo;

    /**
     * The parameter order is mail, message, call, which differs from the field order; callers must
     * pass the flags in this order.
     */
    FlatListAdapter(Activity context, FlatActionListener listener,
                    boolean showMailAction, boolean showMessageAction,
                    boolean showCallAction) {
        super(context);
        this.listener = listener;
        this.showMailAction = showMailAction;
        this.showCallAction = showCallAction;
        this.showMessageAction = showMessageAction;
    }

    interface FlatActionListener {
        void onSendMail(FlatListItem item);
        void onCallContact(FlatListItem item, boolean toOwner);
        void onSendMessage(FlatListItem item);
    }

    /**
     * Returns the adapter's own list object, not a copy, so changes to it change what the adapter
     * holds.
     */
    List<FlatListItem> getItemList() {
        return this.items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FlatListItem item = getItem(position);
        FlatViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.society_apartment_list_item, parent, false);
            holder = new FlatViewHolder(convertView);
            convertView.setTag(holder);
            // one shared listener; the clicked item is read from the view tag
            if (showMailAction) {
                holder.sendMailButton.setOnClickListener(this);
            } else {
                // Visibility and listeners are set once per inflated row. Since the flags never
                // change, recycled rows keep the right state without a reset on each bind.
                holder.sendMailButton.setVisibility(View.GONE);
            }
            // The call button is always active; showCallAction does not hide it but is passed to
            // onCallContact as its toOwner argument.
            holder.callButton.setOnClickListener(this);
            if (showMessageAction) {
                holder.messageButton.setOnClickListener(this);
            } else {
                holder.messageButton.setVisibility(View.GONE);
            }
        } else {
            holder = (FlatViewHolder) convertView.getTag();
        }
        holder.flatNoView.setText(item.apartment.shortName);
        holder.statusView.setText(item.statusText);
        holder.extensionView.setText(item.extensionText);

        // Example: ownerId 42 loads the base URL + "/rest/users/42/photo/thumbnail". Rows without
        // an owner name hide the name and show the select_flat drawable instead.
        if (item.ownerName != null) {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(item.ownerName);
            String imageUrl = ApiSession.getInstance().getBaseUrl() + "/rest/users/" + item.ownerId + "/photo/thumbnail";
            RequestManagers.forActivity(activity).load(imageUrl).signature(new LongCacheKey(item.photoTag)).into(holder.photo);
        } else {
            holder.nameView.setVisibility(View.GONE);
            RequestManagers.forActivity(activity).load(R.drawable.select_flat).into(holder.photo);
        }

        if (hideContactInfo || item.noteText == null || item.noteText.isEmpty()) {
            holder.noteView.setVisibility(View.GONE);
        } else {
            holder.noteView.setVisibility(View.VISIBLE);
            holder.noteView.setText(item.noteText);
        }
        // Tags are refreshed on each bind because rows are recycled; otherwise a tap would act on
        // an item the view showed earlier.
        if (showMailAction) {
            holder.sendMailButton.setTag(item);
        }
        holder.callButton.setTag(item);
        if (showMessageAction) {
            holder.messageButton.setTag(item);
        }
        return convertView;
    }

    /**
     * Builds rows only and leaves the adapter unchanged. noteText stays null here, so notes appear
     * only if the caller sets them before passing the list to updateItems. A null or empty
     * extension yields "", and any other value is formatted into the apartment_extension string.
     */
    List<FlatListItem> buildItems(List<FlatDirectoryItem> apartments) {
        List<FlatListItem> items = new ArrayList<>();
        for (FlatDirectoryItem apartment : apartments) {
            FlatListItem item = new FlatListItem(apartment);
            String status = DialogUtils.allocationStatusLabel(activity, apartment.apartment.allocationStatus);
            item.statusText = status;
            if (apartment.apartment.extension == null || apartment.apartment.extension.isEmpty()) {
                item.extensionText = "";
            } else {
                item.extensionText = activity.getString(R.string.apartment_extension, apartment.apartment.extension);
            }
            items.add(item);
        }
        return items;
    }

    void updateItems(List<FlatListItem> items, boolean hideContactInfo) {
        this.hideContactInfo = hideContactInfo;
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return this.itemList.isEmpty();
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        // There is no null check on listener, so a non-null listener is required whenever action
        // buttons are clickable; views with other ids are ignored.
        if (viewId == R.id.sendMail) {
            final FlatListItem item = (FlatListItem) view.getTag();
            listener.onSendMail(item);
        } else if (viewId == R.id.callContact) {
            final FlatListItem item = (FlatListItem) view.getTag();
            listener.onCallContact(item, showCallAction);
        } else if (viewId == R.id.sendMessage) {
            final FlatListItem item = (FlatListItem) view.getTag();
            listener.onSendMessage(item);
        }
    }

    private static class FlatViewHolder {
        final ImageView photo;
        final TextView nameView;
        final TextView flatNoView;
        final TextView statusView;
        final TextView extensionView;
        final TextView noteView;
        final ImageView sendMailButton;
        final ImageView callButton;
        final ImageView messageButton;

        FlatViewHolder(View view) {
            photo = view.findViewById(android.R.id.icon);
            nameView = view.findViewById(R.id.name);
            flatNoView = view.findViewById(R.id.flat_no);
            statusView = view.findViewById(R.id.status);
            extensionView = view.findViewById(R.id.extension);
            noteView = view.findViewById(android.R.id.text1);
            sendMailButton = view.findViewById(R.id.sendMail);
            callButton = view.findViewById(R.id.callContact);
            messageButton = view.findViewById(R.id.sendMessage);
        }
    }
}

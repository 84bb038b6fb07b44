/*
 * Shows visitor invites being prepared in bulk. Each invite holds a visitor, an optional note and
 * an optional photo. setInvite fills an existing entry and refreshes the list. getView draws the
 * visitor's name, a description made from the note and email, and either the photo or a default
 * picture.
 */
package com.branenex.app;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.branenex.model.ExpectedVisitor;

class BulkVisitorInviteAdapter extends BaseItemAdapter<BulkVisitorInviteAdapter.BulkInvite> {

    static class BulkInvite {
        ExpectedVisitor visitor;
        String note;
        Uri photoUri;
    }

    BulkVisitorInviteAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Overwrites the fields of the invite at inviteNo in place and returns that same object. The
     * entry must already be in the list, since this method does not add one. notifyDataSetChanged
     * then redraws the rows.
     */
    BulkInvite setInvite(int inviteNo, ExpectedVisitor visitor, String note, Uri photoUri) {
        BulkInvite invite = itemList.get(inviteNo);
        invite.visitor = visitor;
        invite.note = note;
        invite.photoUri = photoUri;

        notifyDataSetChanged();

        return invite;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteViewHolder inviteViewHolder;
        BulkInvite invite = getItem(position);

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.bulk_visitor_invite_item, parent, false);
            inviteViewHolder = new InviteViewHolder(convertView);
            convertView.setTag(inviteViewHolder);
        } else {
            inviteViewHolder = (InviteViewHolder) convertView.getTag();
        }

        // The visitor must be set before the row is drawn, because its name is read without a null
        // check.
        inviteViewHolder.titleText.setText(invite.visitor.name);
        // The note comes first, followed by a line break, but only when the note is non-empty; the
        // email is then appended if non-empty. For example, note "Late" with no email gives
        // "Late\n", and with neither the text is empty.
        String description = invite.note != null && !invite.note.isEmpty() ? invite.note + "\n" : "";
        description = invite.visitor.email != null && !invite.visitor.email.isEmpty() ? description + invite.visitor.email : description;
        inviteViewHolder.descriptionText.setText(description);
        // Both branches set an image, so a recycled row never keeps the photo of an invite it
        // showed earlier.
        if (invite.photoUri == null) {
            inviteViewHolder.iconView.setImageResource(R.drawable.profile_pic);
        } else {
            Glide.with(activity).load(invite.photoUri).into(inviteViewHolder.iconView);
        }

        return convertView;
    }


    private static class InviteViewHolder {

        final TextView titleText;
        final TextView descriptionText;
        final ImageView iconView;

        InviteViewHolder(View bulkVisitorInvite) {
            titleText = bulkVisitorInvite.findViewById(android.R.id.title);
            descriptionText = bulkVisitorInvite.findViewById(R.id.description);
            iconView = bulkVisitorInvite.findViewById(android.R.id.icon);
        }
    }
}

/*
 * Displays attachment file names in a list, reusing row views through a holder stored in each
 * row's tag. When the adapter is removable, each row's remove icon reports its current position to
 * a RemoveListener; otherwise the icon is hidden.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class AttachmentAdapter extends BaseItemAdapter<AttachmentAdapter.Attachment> {
    private RemoveListener listener;
    private boolean removable;

    static class Attachment {
        public String fileName;
    }

    private static class AttachmentViewHolder {
        TextView fileNameView;
        ImageView removeView;
        /**
         * Rewritten on every bind, so the click listener made once per inflated row always reports
         * the row's current position, not the one it had when inflated.
         */
        int position;
    }

    interface RemoveListener {
        void onRemove(int position);
    }

    AttachmentAdapter(Activity activity, RemoveListener listener, boolean removable) {
        super(activity);
        this.listener = listener;
        this.removable = removable;
    }

    private AttachmentViewHolder createHolder(View convertView) {
        final AttachmentViewHolder holder = new AttachmentViewHolder();
        holder.fileNameView = (TextView) convertView.findViewById(R.id.fileName);
        holder.removeView = (ImageView) convertView.findViewById(R.id.removeAttachment);
        // The removable choice is fixed at construction, and it applies only when a new row is
        // inflated.
        if (removable) {
            holder.removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   listener.onRemove(holder.position);
                }
            });
        } else {
            holder.removeView.setVisibility(View.GONE);
        }
        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Attachment a = getItem(position);
        AttachmentViewHolder holder;
        if (convertView == null) {
            LayoutInflater li = activity.getLayoutInflater();
            convertView = li.inflate(R.layout.manage_attachment_list_item, parent, false);
            holder = createHolder(convertView);
            // The holder is stored in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (AttachmentViewHolder) convertView.getTag();
        }

        holder.fileNameView.setText(a.fileName);
        holder.position = position;
        return convertView;
    }

    void setAttachments(List<Attachment> attachments) {
        // The list is assigned by reference, and this method triggers no refresh itself.
        this.items = attachments;
    }
}

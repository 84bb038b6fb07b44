/*
 * Renders society documents and folders as list rows showing name, size or file count, a type icon
 * and a visibility icon. setDocuments replaces the adapter's items and triggers a redraw. getView
 * binds each row through a ViewHolder kept in the view tag, and clears both image views before
 * loading new icons into them.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.SocietyDocument;

import java.util.List;

class SocietyDocumentAdapter extends BaseItemAdapter<SocietyDocument> {

    /**
     * Holds the four row views, looked up once when a row is inflated.
     */
    private static class ViewHolder {
        final TextView fileSizeView;
        final TextView descriptionView;
        final ImageView fileTypeImageView;
        final ImageView publicIconView;

        ViewHolder(View view) {
            fileSizeView = (TextView) view.findViewById(R.id.fileSize);
            descriptionView = (TextView) view.findViewById(R.id.description);
            fileTypeImageView = (ImageView) view.findViewById(R.id.fileTypeImage);
            publicIconView = (ImageView) view.findViewById(R.id.publicIcon);
        }
    }

    SocietyDocumentAdapter(Activity activity) {
        super(activity);
    }

    /**
     * The given list becomes the items by plain assignment, and notifyDataSetChanged makes the
     * list view rebind its rows.
     */
    void setDocuments(List<SocietyDocument> data) {
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        return itemList.get(i).id;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SocietyDocument obj = getItem(i);
        ViewHolder holder;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.society_document_list_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // set document name
        if (obj.folder || obj.description.isEmpty()) {
            // Folders, and documents whose description is empty, show the file name instead; for
            // example, report.pdf with description "" is listed as report.pdf.
            holder.descriptionView.setText(obj.fileName);
        } else {
            holder.descriptionView.setText(obj.description);
        }

        // The else branch restores black because a recycled row keeps the colour set for its
        // previous document.
        if (obj.customFlags) {
            holder.descriptionView.setTextColor(Color.MAGENTA);
        } else {
            holder.descriptionView.setTextColor(Color.BLACK);
        }

        // clear current icons
        RequestManagers.forActivity(activity).clear(holder.publicIconView);
        // Clearing both views first means a recycled row starts without the icons it showed for an
        // earlier document.
        RequestManagers.forActivity(activity).clear(holder.fileTypeImageView);

        // A non-positive id marks the parent-folder entry, which gets no visibility icon, empty
        // size text and the folder-up image.
        if (obj.id <= 0) {
            // the first item may be used to navigate to the parent folder
            holder.publicIconView.setVisibility(View.GONE);
            holder.fileSizeView.setText("");
            RequestManagers.forActivity(activity)
                    .load(R.drawable.folder_up)
                    .into(holder.fileTypeImageView);
        } else {
            // Shown again because a recycled row may have hidden it for the parent entry; the icon
            // below follows the first match among memberRead, manager read or write, and
            // accountantManage, and otherwise shows admin.
            holder.publicIconView.setVisibility(View.VISIBLE);

            // show size of file or number of files in folder
            if (obj.folder) {
                RequestManagers.forActivity(activity)
                        .load(R.drawable.folder)
                        .into(holder.fileTypeImageView);
                // For folders, fileSize holds the file count, so 3 is shown as "3 file(s)".
                String folderFile = obj.fileSize + " file(s)";
                holder.fileSizeView.setText(folderFile);
            } else {
                RequestManagers.forActivity(activity)
                        .load(DialogUtils.fileTypeIcon(obj.fileName))
                        .into(holder.fileTypeImageView);
                // The type icon is chosen from the file name's extension handling in DialogUtils,
                // and the byte count is formatted there too.
                holder.fileSizeView.setText("Size: " + DialogUtils.formatFileSize(obj.fileSize));
            }

            // show icon to reflect public or restricted flag
            if (obj.memberRead) {
                // public document
                RequestManagers.forActivity(activity).load(R.drawable.public_visible)
                        .into(holder.publicIconView);
            } else if (obj.managerRead || obj.managerWrite) {
                // manager only
                RequestManagers.forActivity(activity).load(R.drawable.manager_visible)
                        .into(holder.publicIconView);
            } else if (obj.accountantManage) {
                // accountant only
                RequestManagers.forActivity(activity).load(R.drawable.accountant_visible)
                        .into(holder.publicIconView);
            } else {
                // admin only
                RequestManagers.forActivity(activity).load(R.drawable.admin_visible)
                        .into(holder.publicIconView);
            }
        }

        return view;
    }
}

/*
 * Turns a list of apartment documents into list rows, newest added first. Each row shows the type
 * label, a validity period, file name, description, approval comment, a colored status marker and
 * a file-type icon. setDocuments wraps every document in an ApartmentDocumentItem whose title and
 * period text are computed once, then sorts the wrapped items. getView only copies those values
 * and the document's own fields into a recycled row through a cached view holder.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.ApartmentDocument;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DocumentListAdapter extends BaseItemAdapter<ApartmentDocumentItem> {

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; it is kept as
     * the row's tag.
     */
    private static class DocumentViewHolder {
        final ImageView icon;
        final TextView documentType;
        final TextView documentPeriod;
        final TextView fileName;
        final TextView description;
        final TextView approvalComment;
        final View statusMarker;

        DocumentViewHolder(View v) {
            icon = (ImageView) v.findViewById(android.R.id.icon);
            documentType = (TextView) v.findViewById(R.id.documentType);
            documentPeriod = (TextView) v.findViewById(R.id.documentPeriod);
            fileName = (TextView)v.findViewById(R.id.fileName);
            description = (TextView)v.findViewById(R.id.description);
            approvalComment = (TextView) v.findViewById(R.id.approvalComment);
            statusMarker =  v.findViewById(R.id.statusMarker);
        }
    }

    DocumentListAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Sorts newest first by swapping the operands, so a document added later compares as smaller
     * and comes earlier. Every addedDate must be non-null, or compareTo throws.
     */
    private static int compareByAddedDateDesc(ApartmentDocumentItem d1, ApartmentDocumentItem d2) {
        return d2.document.addedDate.compareTo(d1.document.addedDate);
    }

    /**
     * Resolves the type label through the activity's strings and builds the period text once, in
     * the locale's short date format.
     */
    private ApartmentDocumentItem toDocumentItem(ApartmentDocument document) {
        ApartmentDocumentItem item = new ApartmentDocumentItem();
        item.document = document;
        item.title = activity.getString(DialogUtils.documentTypeLabel(document.type));
        DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);

        String description;
        // There are four cases: both dates give "A to B"; only validTill gives "Valid till B";
        // only validFrom gives "Valid from A"; and neither gives an empty string.
        if (document.validFrom != null) {
            description = df.format(document.validFrom);
        } else {
            description = "";
        }
        if (document.validTill != null) {
            if (description.isEmpty()) {
                description += "Valid till ";
            } else {
                description += " to ";
            }
            description += df.format(document.validTill);
        } else {
            if (!description.isEmpty()) {
                description = "Valid from " + description;
            }
        }
        item.description = description;

        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApartmentDocumentItem item = getItem(position);

        final DocumentViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.apartment_document_list_item, parent, false);
            holder = new DocumentViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (DocumentViewHolder) convertView.getTag();
        }

        holder.documentType.setText(item.title);
        holder.documentPeriod.setText(item.description);
        holder.fileName.setText(item.document.fileName);
        holder.description.setText(item.document.description);
        // Only the three listed statuses set a marker color.
        switch (item.document.societyVerificationStatus) {
            case Approved:
                holder.statusMarker.setBackgroundColor(Color.GREEN);
                break;
            case Rejected:
                holder.statusMarker.setBackgroundColor(Color.RED);
                break;
            case Pending:
                holder.statusMarker.setBackgroundColor(Color.YELLOW);
                break;
            default:
                break;
        }
        String comment = item.document.societyVerificationComment;
        holder.approvalComment.setText(comment);

        // The icon depends only on the file name, as mapped by DialogUtils.fileTypeIcon.
        holder.icon.setImageResource(DialogUtils.fileTypeIcon(item.document.fileName));

        return convertView;
    }

    /**
     * Replaces the whole item list rather than merging into it. An empty list gives no rows, and a
     * null list throws in the loop.
     */
    void setDocuments(List<ApartmentDocument> documents) {
        items = new ArrayList<ApartmentDocumentItem>();
        for (ApartmentDocument document: documents) {
            items.add(toDocumentItem(document));
        }

        Collections.sort(items, (d1,d2) -> compareByAddedDateDesc(d1,d2));

    }
}

/*
 * Turns a list of FlatChangeHistory records into display rows for a flat's history. buildItems
 * makes two passes: the first merges adjacent records with equal changeType, changedBy and
 * actionOn into one HistoryItem2 and sets its author text, relative time, icon and, for types 2 to
 * 6, its description. The second pass writes member join (type 0) and leave (type 1) descriptions
 * from the merged records. getView only copies these precomputed fields into a recycled
 * HistoryViewHolder. Only neighbours are compared, so the input order decides which records merge.
 */
package com.branenex.app;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.FlatChangeHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for a flat's change history. Consecutive entries with the same change
 * type, author and time are shown as one row; member join and leave rows list
 * every member involved.
 */
class FlatHistoryAdapter extends BaseItemAdapter<FlatHistoryAdapter.HistoryItem2> {
    FlatHistoryAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Folds consecutive entries of {@code changes} that share change type, author
     * and time into one item each, then builds the join/leave descriptions.
     */
    void buildItems(List<FlatChangeHistory> changes) {
        // The items are replaced wholesale; buildItems does not notify the list itself.
        items = new ArrayList<>();
        HistoryItem2 current = null;
        FlatChangeHistory previous = null;
        for (FlatChangeHistory change : changes) {
            // Records by X at 10:00 joining A, joining B, then leaving C give two items: a join
            // holding A and B, and a leave holding C.
            if (previous == null
                    || previous.changeType != change.changeType
                    || previous.changedBy != change.changedBy
                    || previous.actionOn.compareTo(change.actionOn) != 0) {
                // Different event: start a new composite item.
                current = new HistoryItem2();
                current.changes = new ArrayList<>();
                current.changes.add(change);
                current.changeType = change.changeType;

                // The author text comes from the first record of the group.
                current.changedByText = activity.getString(R.string.by_colon, change.changedByName);

                switch (current.changeType) {
                    case 0:
                        current.iconRes = R.drawable.member_add;
                        break;
                    case 1:
                        current.iconRes = R.drawable.member_left;
                        break;
                    case 2: {
                        // The old and new status labels come from the group's first record.
                        current.descriptionText = activity.getString(R.string.flat_status_change,
                                DialogUtils.allocationStatusLabel(activity, change.flatStatusOld),
                                DialogUtils.allocationStatusLabel(activity, change.flatStatusNew));
                        current.iconRes = R.drawable.flat_status_change;
                        break;
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        current.descriptionText = change.message;
                        current.iconRes = R.drawable.info_icon;
                        break;
                    // Other types keep no description and icon resource 0.
                    default:
                        break;
                }

                // Format the time
                current.relativeTime = DateUtils.getRelativeTimeSpanString(change.actionOn.getTime(),
                        new Date().getTime(),
                        DateUtils.DAY_IN_MILLIS);

                items.add(current);
                // previous changes only when a new item starts; later merged records have equal
                // key fields, so comparing against the first one gives the same result.
                previous = change;

            } else {
                // Same event type, author and timestamp: add to the existing item
                current.changes.add(change);
            }
        }

        for (HistoryItem2 item : items) {
            if (item.changeType == 0) {
                // A single join names the member and their member type; several joins become a
                // numbered list such as "\n1. A\n2. B" after the heading.
                if (item.changes.size() == 1) {
                    FlatChangeHistory c = item.changes.get(0);
                    item.descriptionText = activity.getString(R.string.joined_flat, c.userName,
                            DialogUtils.memberTypeLabel(activity, c.type, c.subType));
                } else {
                    StringBuilder sb = new StringBuilder(
                            activity.getString(R.string.members_joined_list));
                    for (int i = 0; i < item.changes.size(); i++) {
                        sb.append("\n").append(i + 1).append(". ").append(item.changes.get(i).userName);
                    }
                    item.descriptionText = sb.toString();
                }
                // Join and leave icons are set again here, matching the first pass.
                item.iconRes = R.drawable.member_add;
            } else if (item.changeType == 1) {
                if (item.changes.size() == 1) {
                    item.descriptionText = activity.getString(R.string.left_flat, item.changes.get(0).userName);
                } else {
                    StringBuilder sb = new StringBuilder(
                            activity.getString(R.string.members_left_list));
                    for (int i = 0; i < item.changes.size(); i++) {
                        sb.append("\n").append(i + 1).append(". ").append(item.changes.get(i).userName);
                    }
                    item.descriptionText = sb.toString();
                }
                item.iconRes = R.drawable.member_left;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryItem2 item = getItem(position);
        final HistoryViewHolder holder;
        // A new row inflates the layout and stores its holder as the view tag; a recycled row
        // reuses that holder.
        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.flat_history_list_item, parent, false);
            holder = new HistoryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }
        holder.changedByView.setText(item.changedByText);
        holder.titleView.setText(item.descriptionText);
        holder.dateView.setText(item.relativeTime);
        holder.iconView.setImageResource(item.iconRes);
        return convertView;
    }

    /** One composite row: either a single event or a grouped member join/leave. */
    static class HistoryItem2 {
        String descriptionText;
        String changedByText;
        CharSequence relativeTime;
        int iconRes;
        int changeType;
        /**
         * The merged records in input order; it always holds at least one record.
         */
        List<FlatChangeHistory> changes;
    }

    private static class HistoryViewHolder {
        final TextView changedByView;
        final TextView dateView;
        final TextView titleView;
        final ImageView iconView;

        HistoryViewHolder(View root) {
            changedByView = (TextView) root.findViewById(R.id.changedBy);
            dateView = (TextView) root.findViewById(R.id.date);
            titleView = (TextView) root.findViewById(android.R.id.title);
            iconView = (ImageView) root.findViewById(android.R.id.icon);
        }
    }
}

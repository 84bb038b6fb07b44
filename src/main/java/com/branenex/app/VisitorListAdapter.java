/*
 * Feeds a RecyclerView with visitor rows built from two sources: expected visitors and logged
 * visitors. setExpectedVisitors clears the list and adds expected entries, while addVisitorItems
 * appends logged visits, so calling them in that order puts expected rows first. Each row holds a
 * precomputed image URL, time text, status text and badge drawable. onBindViewHolder copies these
 * into the views and stores the row as the view tag, and onClick reads that tag back to pass the
 * row to the listener. Neither list method notifies observers, so callers must refresh the view
 * after changing the list.
 */
package com.branenex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branenex.model.ExpectedVisitor;
import com.branenex.model.Visitor;
import com.branenex.model.VisitorApprover;

import app.api.ApiSession;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class VisitorListAdapter extends RecyclerView.Adapter<VisitorListAdapter.VisitorViewHolder>
        implements View.OnClickListener {

    private final Context context;
    private final String baseUrl;
    private final List<VisitorItem> items = new ArrayList<>();
    private final OnItemClickListener clickListener;
    private final String imageBaseUrl;

    VisitorListAdapter(Context context, long societyId, OnItemClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        // The base URL comes from the API session started with the configured base URL.
        baseUrl = ApiSession.initialize(context, ApiConfig.getBaseUrl()).getBaseUrl();
        // Shared prefix for type images; callers append the visitor type. Example with societyId
        // 7, type 3 and vendorType 0: the URL ends in "?societyId=7&visitorType=3&vendorType=0".
        imageBaseUrl = baseUrl + "/rest/visitor/type/image?societyId=" + societyId + "&visitorType=";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        // The tag is null for a view not yet bound, and such a click is skipped.
        VisitorItem visitorItem = (VisitorItem) v.getTag();
        if (visitorItem != null) {
            clickListener.onItemClick(visitorItem);
        }
    }

    /**
     * Replaces all rows with expected visitors, skipping permanent ones. Each row gets the
     * "Expected" status, a yellow badge, and date-time or date-only text depending on withTime.
     */
    void setExpectedVisitors(List<ExpectedVisitor> visitorList) {
        items.clear();
        String expectedImageBaseUrl = baseUrl + "/rest/visitor/expected/";
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        DateFormat dateOnlyFormat = SimpleDateFormat.getDateInstance();
        for (ExpectedVisitor expectedVisitor : visitorList) {
            if (expectedVisitor.permanent) {
                continue;
            }
            VisitorItem visitorItem = new VisitorItem();
            visitorItem.expectedVisitor = expectedVisitor;
            visitorItem.name = expectedVisitor.name;
            visitorItem.purpose = expectedVisitor.purpose;
            // A positive visitorPhoto means the expected visitor has its own image under
            // /rest/visitor/expected/{id}/image. Otherwise the generic image for its type and
            // vendor type is used.
            if (expectedVisitor.visitorPhoto > 0) {
                visitorItem.imageUrl = expectedImageBaseUrl + expectedVisitor.id + "/image";
            } else {
                visitorItem.imageUrl = imageBaseUrl + expectedVisitor.type + "&vendorType=" + expectedVisitor.vendorType;
            }
            visitorItem.visitorPhoto = expectedVisitor.visitorPhoto;
            if (expectedVisitor.permanent) {
                visitorItem.statusText = "Frequent";
                visitorItem.timeText = "";
            } else {
                visitorItem.statusText = "Expected";
                if (expectedVisitor.withTime) {
                    visitorItem.timeText = dateFormat.format(expectedVisitor.visitingTime);
                } else {
                    visitorItem.timeText = dateOnlyFormat.format(expectedVisitor.visitingTime);
                }
            }
            visitorItem.statusColor = R.drawable.rounded_corner_yellow_2;
            items.add(visitorItem);
        }
    }

    /**
     * Appends one row per logged visit; flatId picks which approver's decision sets the status.
     */
    void addVisitorItems(List<Visitor> visitorList, long flatId) {
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

        for (Visitor visitor : visitorList) {
            VisitorItem visitorItem = new VisitorItem();
            visitorItem.visitor = visitor;
            visitorItem.name = visitor.name;
            visitorItem.purpose = visitor.purpose;
            // Logged visitors always use the type image URL, with the visitor id added as an extra
            // parameter.
            visitorItem.imageUrl = imageBaseUrl + visitor.type + "&vendorType=" + visitor.vendorType + "&visitorId=" + visitor.id;
            visitorItem.visitorPhoto = visitor.visitorPhoto;
            // Type 1 rows are labeled Staff and skip the approver check.
            if (visitor.type == 1) {
                visitorItem.statusText = "Staff";
                visitorItem.statusColor = R.drawable.rounded_corner_yellow_2;
            } else {
                visitorItem.statusText = "Visitor";
                visitorItem.statusColor = R.drawable.rounded_corner_blue_2;
                if (visitor.approvers != null && visitor.approvers.size() > 0) {
                    // Only the first approver with a matching flatId is used. States other than
                    // the ones listed keep the default "Visitor" label and blue badge.
                    for (VisitorApprover approver : visitor.approvers) {
                        if (approver.flatId != flatId) {
                            continue;
                        }
                        switch (approver.state) {
                            case 0:
                                visitorItem.statusText = "Pending Approval";
                                visitorItem.statusColor = R.drawable.rounded_corner_yellow_2;
                                break;
                            case 1:
                                visitorItem.statusText = "Approved";
                                visitorItem.statusColor = R.drawable.rounded_corner_green_2;
                                break;
                            case 5:
                                visitorItem.statusText = "Cannot Keep At Gate";
                                visitorItem.statusColor = R.drawable.rounded_corner_red_2;
                                break;
                            case 6:
                                visitorItem.statusText = "Parcel Collected";
                                visitorItem.statusColor = R.drawable.rounded_corner_green_2;
                                break;
                            case 4:
                                visitorItem.statusText = "Parcel At Gate";
                                visitorItem.statusColor = R.drawable.rounded_corner_yellow_2;
                                break;
                            case 2:
                                visitorItem.statusText = "Rejected";
                                visitorItem.statusColor = R.drawable.rounded_corner_red_2;
                                break;
                        }
                        break;
                    }
                }
            }
            // Shows the exit time once it is set, otherwise the entry time. For example, a visit
            // with no exit shows "IN: " plus the formatted entry time.
            if (visitor.exitTime != null) {
                visitorItem.timeText = "OUT: " + dateFormat.format(visitor.exitTime);
            } else {
                visitorItem.timeText = "IN: " + dateFormat.format(visitor.entryTime);
            }
            items.add(visitorItem);
        }
    }

    @Override
    public void onBindViewHolder(VisitorViewHolder visitorViewHolder, int i) {
        VisitorItem visitorItem = items.get(i);
        // visitorPhoto is passed as the load signature along with the URL. The placeholder shows
        // until the image arrives.
        RequestManagers.forContext(context)
                .load(visitorItem.imageUrl)
                .fitCenter()
                .circleCrop()
                .placeholder(R.drawable.profile_pic)
                .signature(new LongCacheKey(visitorItem.visitorPhoto))
                .into(visitorViewHolder.icon);
        visitorViewHolder.nameText.setText(visitorItem.name);
        visitorViewHolder.purposeText.setText(visitorItem.purpose);
        visitorViewHolder.timeLabel.setText(visitorItem.timeText);
        visitorViewHolder.statusLabel.setText(visitorItem.statusText);
        visitorViewHolder.statusLabel.setBackgroundResource(visitorItem.statusColor);
        // The tag lets onClick find the row for this view. It is set again on each bind because
        // views are recycled.
        visitorViewHolder.itemView.setTag(visitorItem);
    }

    @Override
    public VisitorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The adapter itself is the click listener for every row view.
        View view = LayoutInflater.from(context).inflate(R.layout.dashboard_visitor, viewGroup, false);
        view.setOnClickListener(this);
        return new VisitorViewHolder(view);
    }

    interface OnItemClickListener {
        void onItemClick(VisitorItem visitorItem);
    }

    /**
     * Maps the row layout's views by framework ids; icon1 and icon2 are text labels here, not
     * images.
     */
    static class VisitorViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView nameText;
        final TextView purposeText;
        final TextView timeLabel;
        final TextView statusLabel;

        VisitorViewHolder(View view) {
            super(view);
            icon = view.findViewById(android.R.id.icon);
            nameText = view.findViewById(android.R.id.text1);
            purposeText = view.findViewById(android.R.id.text2);
            timeLabel = view.findViewById(android.R.id.icon1);
            statusLabel = view.findViewById(android.R.id.icon2);
        }
    }

    /**
     * Display data for one row. Exactly one of visitor and expectedVisitor is set, depending on
     * which list method built the row.
     */
    static class VisitorItem {
        String imageUrl;
        long visitorPhoto;
        String name;
        String purpose;
        String timeText;
        String statusText;
        Visitor visitor;
        ExpectedVisitor expectedVisitor;
        int statusColor;
    }
}

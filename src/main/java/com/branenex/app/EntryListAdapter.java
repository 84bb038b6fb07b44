/*
 * Binds StaffAttendance records to rows showing entry and exit times, a QR marker, an optional
 * location and the attendance photo. Rows are recycled through a view holder kept in the view tag,
 * so each bind sets every field, including blanking the ones that don't apply to this record.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.StaffAttendance;

import app.api.ApiSession;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class EntryListAdapter extends BaseItemAdapter<StaffAttendance> {
    /**
     * One formatter in the default locale's date-time style is created per adapter and reused for
     * every row.
     */
    private final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

    EntryListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttendanceViewHolder holder;
        StaffAttendance attd = getItem(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.attendance_detail_item, parent, false);
            holder = new AttendanceViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AttendanceViewHolder) convertView.getTag();
        }
        holder.entryText.setText("IN: " + dateFormat.format(attd.entryTime));
        // With no exit time the text is cleared, so a recycled row doesn't keep the previous
        // record's exit.
        if (attd.exitTime != null)
            holder.exitText.setText("OUT: " + dateFormat.format(attd.exitTime));
        else
            holder.exitText.setText("");
        // INVISIBLE keeps the QR icon's space, while the location below uses GONE and collapses.
        if (attd.usedQRCode)
            holder.qrIcon.setVisibility(View.VISIBLE);
        else
            holder.qrIcon.setVisibility(View.INVISIBLE);
        if (attd.locationName != null && !attd.locationName.isEmpty()) {
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(attd.locationName);
        } else {
            holder.locationText.setVisibility(View.GONE);
        }
        // userPhoto also serves as the image cache signature, so a changed value forces a fresh
        // load instead of the cached image.
        if (attd.userPhoto > 0L) {
            String imageUrl = ApiSession.getInstance().getBaseUrl() + "/rest/staff/" + attd.staffId + "/attendance/" + attd.id + "/image";
            RequestManagers.forActivity(activity).load(imageUrl).centerInside().signature(new LongCacheKey(attd.userPhoto)).into(holder.photo);
        } else {
            // Any pending load into the recycled image view is cancelled first, so a late result
            // can't overwrite the placeholder.
            RequestManagers.forActivity(activity).clear(holder.photo);
            holder.photo.setImageResource(R.drawable.profile_pic);
        }
        return convertView;
    }

    private static class AttendanceViewHolder {
        final ImageView photo;
        final ImageView qrIcon;
        final TextView entryText;
        final TextView exitText;
        final TextView locationText;

        AttendanceViewHolder(View view) {
            this.photo = (ImageView) view.findViewById(android.R.id.icon);
            this.qrIcon = (ImageView) view.findViewById(android.R.id.icon1);
            this.entryText = (TextView) view.findViewById(android.R.id.text1);
            this.exitText = (TextView) view.findViewById(android.R.id.text2);
            this.locationText = (TextView) view.findViewById(R.id.label1);
        }
    }
}

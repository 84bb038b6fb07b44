/*
 * Binds one list row per AttendanceGroup: the day in full date style, a present or absent icon
 * with entry and exit times, and a count of fence violations. Rows are recycled through a view
 * holder kept in the view's tag. Because of that, every field is set on each bind so values left
 * from a previous row are overwritten.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.DateUtils2;
import com.branenex.model.AttendanceGroup;
import com.branenex.model.FenceViolation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AttendanceListAdapter extends BaseItemAdapter<AttendanceGroup> {

    /**
     * All three formats are created once in the constructor with the default locale's styles and
     * reused for every row.
     */
    private final DateFormat dateFormat;
    private final DateFormat dateTimeFormat;
    private final DateFormat timeFormat;

    AttendanceListAdapter(Activity activity) {
        super(activity);
        dateFormat = SimpleDateFormat.getDateInstance(DateFormat.FULL);
        timeFormat = SimpleDateFormat.getTimeInstance();
        dateTimeFormat = SimpleDateFormat.getDateTimeInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttendanceGroup group = getItem(position);
        AttendanceViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.staff_attendance_item, parent, false);
            holder = new AttendanceViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AttendanceViewHolder) convertView.getTag();
        }
        holder.dateText.setText(dateFormat.format(group.day));
        // Only state 1 takes the present branch; any other state value shows the absent icon and
        // the text "Absent".
        if (group.state == 1) {
            holder.statusIcon.setImageResource(R.drawable.present);
            StringBuilder buffer = new StringBuilder();
            buffer.append("Entry: ").append(timeFormat.format(group.entryTime));
            Date exitTime = group.exitTime;
            if (exitTime != null) {
                // An exit on the same day shows only its time, while an exit on a later day shows
                // date and time. For example, entry at 22:00 with exit at 06:00 the next day shows
                // the exit's full date and time.
                if (DateUtils2.isSameDay(group.entryTime, exitTime)) {
                    buffer.append(", Exit: ").append(timeFormat.format(group.exitTime));
                } else {
                    buffer.append(", Exit: ").append(dateTimeFormat.format(group.exitTime));
                }
            }
            holder.stateText.setText(buffer.toString());
        } else {
            holder.statusIcon.setImageResource(R.drawable.absent);
            holder.stateText.setText("Absent");
        }
        List<FenceViolation> violations = group.violations;
        // A null or empty list hides both views. INVISIBLE rather than GONE keeps their space in
        // the layout.
        if ((violations != null) && (violations.size() > 0)) {
            holder.violationText.setVisibility(View.VISIBLE);
            holder.violationIcon.setVisibility(View.VISIBLE);
            holder.violationText.setText(activity.getString(R.string.n_border_violations, group.violations.size()));
        } else {
            holder.violationText.setVisibility(View.INVISIBLE);
            holder.violationIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }


    private static class AttendanceViewHolder {
        final TextView dateText;
        final ImageView statusIcon;
        final TextView stateText;
        final TextView violationText;
        final ImageView violationIcon;

        AttendanceViewHolder(View view) {
            // All five views are looked up once when the row is inflated, which lets getView skip
            // findViewById on recycled rows.
            statusIcon = (ImageView) view.findViewById(android.R.id.icon);
            violationIcon = (ImageView) view.findViewById(android.R.id.icon1);
            dateText = (TextView) view.findViewById(android.R.id.text1);
            stateText = (TextView) view.findViewById(android.R.id.text2);
            violationText = (TextView) view.findViewById(R.id.label1);
        }
    }
}

/*
 * Binds patrolling entries to list rows, showing each entry's name and, when it has a planned
 * start, that start as a relative date and time.
 */
package com.branenex.app;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.Patrolling;

class PatrollingAdapter extends BaseItemAdapter<Patrolling> {
    PatrollingAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Patrolling patrolling = this.getItem(position);
        PatrollingViewHolder patrollingViewHolder;
        // New rows are inflated once and their holder is kept in the view tag; recycled rows reuse
        // that holder instead of looking the views up again.
        if (null == convertView) {
            convertView = activity.getLayoutInflater().inflate(R.layout.patrolling_picker_item, parent, false);
            patrollingViewHolder = new PatrollingViewHolder(convertView);
            convertView.setTag(patrollingViewHolder);
        } else {
            patrollingViewHolder = (PatrollingViewHolder) convertView.getTag();
        }
        if (null != patrolling.planStartTime) {
            long sTime = patrolling.planStartTime.getTime();
            // Starts less than a day from now are phrased relative to now in minute steps, while a
            // start three days ahead shows its date with its time.
            CharSequence startTime = DateUtils.getRelativeDateTimeString(this.activity, sTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_RELATIVE);
            patrollingViewHolder.startText.setText("Start: " + startTime);
        } else {
            // Cleared here so a recycled row does not keep the previous entry's start text.
            patrollingViewHolder.startText.setText("");
        }
        patrollingViewHolder.nameText.setText(patrolling.name);
        return convertView;
    }

    private static class PatrollingViewHolder {
        final TextView nameText;
        final TextView startText;
        PatrollingViewHolder(View layout) {
            ImageView icon = (ImageView) layout.findViewById(android.R.id.icon);
            startText = (TextView) layout.findViewById(android.R.id.text1);
            nameText = (TextView) layout.findViewById(android.R.id.text2);
        }
    }
}

/*
 * Renders each patrol round as a list row with its name, a date and a status icon, reusing
 * recycled rows through a view holder stored in the row's tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.Patrolling;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class PatrollingListAdapter extends BaseItemAdapter<Patrolling> {
    /**
     * Uses the default locale's date-and-time style, and one instance formats the date for every
     * row.
     */
    final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

    PatrollingListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Patrolling patrolling = getItem(position);
        View view = convertView;
        PatrollingViewHolder viewHolder;
        Date displayDate;

        // A fresh row is inflated and its holder attached once; a recycled row reuses the holder
        // from its tag, so no findViewById runs on reuse.
        if(view == null) {
            view = activity.getLayoutInflater()
                    .inflate(R.layout.patrolling_list_item, parent, false);

            viewHolder = new PatrollingViewHolder(view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (PatrollingViewHolder) view.getTag();
        }

        // Shows the most specific time available: the actual start, else the planned start, else
        // when the round was added. For example, a round not yet started but with a plan shows
        // planStartTime.
        if(patrolling.startedOn != null) {
            displayDate = patrolling.startedOn;
        } else if(patrolling.planStartTime != null) {
            displayDate = patrolling.planStartTime;
        } else {
            displayDate = patrolling.addedOn;
        }

        viewHolder.nameView.setText(patrolling.name);
        viewHolder.dateView.setText(dateFormat.format(displayDate));

        // Four states: completed with an issue shows exclamation_small, completed without an issue
        // shows selected_item, started but unfinished shows switch_ledgers, and not started shows
        // meeting_clock.
        if (patrolling.completed) {
            if(patrolling.hasIssue) {
                viewHolder.iconView.setImageResource(R.drawable.exclamation_small);
            } else {
                viewHolder.iconView.setImageResource(R.drawable.selected_item);
            }
        } else {
            if(patrolling.startedOn != null) {
                viewHolder.iconView.setImageResource(R.drawable.switch_ledgers);
            } else {
                viewHolder.iconView.setImageResource(R.drawable.meeting_clock);
            }
        }

        return view;
    }

    private static class PatrollingViewHolder {
        final TextView nameView, dateView;
        final ImageView iconView;

        PatrollingViewHolder(View view) {
            // The name is bound to text2 and the date to text1, the reverse of their numeric
            // order.
            this.iconView = (ImageView) view.findViewById(android.R.id.icon);
            this.nameView = (TextView) view.findViewById(android.R.id.text2);
            this.dateView = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}

/*
 * Shows patrolling configurations as two-line rows: the name, then either "Ad Hoc" or a schedule
 * text. The schedule is built from the start minute, the day interval and optional repeats within
 * a day. One short locale time format is created per adapter and reused for every row.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.PatrollingConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class PatrollingConfigAdapter extends BaseItemAdapter<PatrollingConfig> {
    private final DateFormat timeFormat;

    PatrollingConfigAdapter(Activity activity) {
        super(activity);
        timeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        PatrollingConfig config = getItem(position);
        PatrollingConfigViewHolder holder;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.patrolling_config_list_item, viewGroup, false);
            holder = new PatrollingConfigViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (PatrollingConfigViewHolder) view.getTag();
        }

        holder.nameView.setText(config.name);

        // A negative start minute selects the "Ad Hoc" text instead of a schedule.
        if (config.startMinute < 0) {
            holder.scheduleView.setText("Ad Hoc");
        } else {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Starts: ");
            // Today's date only carries the time of day; the date part is not shown.
            Calendar calendar = Calendar.getInstance();

            // startMinute counts minutes from midnight. For example, 570 gives hour 9 and minute
            // 30, formatted in the short locale style such as 9:30 AM.
            int hour = config.startMinute / 60;
            int minute = config.startMinute % 60;
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            buffer.append(timeFormat.format(calendar.getTime()));

            switch (config.repeatDays) {
                // Both 0 and 1 read as every day and 2 as every alternate day. Any other value,
                // for example 3, gives "Repeat after every 3 days".
                case 0:
                case 1: buffer.append(", Everyday"); break;
                case 2: buffer.append(", Every Alternate Day"); break;
                default:
                    buffer.append(", Repeat after every ");
                    buffer.append(config.repeatDays);
                    buffer.append(" days");
            }

            // The second line appears only when both values are positive. For example, 4 times and
            // 30 minutes give "4 times a day. 30 minutes apart".
            if (config.repeatMinute > 0 && config.repeatTimes > 0) {
                buffer.append("\n");
                buffer.append(config.repeatTimes);
                buffer.append(" times a day. ");
                buffer.append(config.repeatMinute);
                buffer.append(" minutes apart");
            }

            holder.scheduleView.setText(buffer.toString());
        }

        return view;
    }

    private static class PatrollingConfigViewHolder {
        final TextView nameView;
        final TextView scheduleView;

        PatrollingConfigViewHolder(View view) {
            nameView = (TextView) view.findViewById(android.R.id.text1);
            scheduleView = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}

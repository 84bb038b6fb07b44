/*
 * Lists history entries with alternating row backgrounds, each row showing the adder's name, the
 * time formatted with the default locale's date-time format, and the message. Row views are
 * recycled through a view holder stored in the view's tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.HistoryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

class HistoryAdapter extends BaseItemAdapter<HistoryItem> {

    private final int oddRowColor = Color.parseColor("#F4F6F7");
    private final int evenRowColor = Color.parseColor("#ECF6FC");
    private final DateFormat dateFormat;

    HistoryAdapter(Activity activity) {
        super(activity);
        dateFormat = SimpleDateFormat.getDateTimeInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryItem item = getItem(position);
        HistoryViewHolder viewHolder;
        // A new view is inflated only when there is none to recycle; a recycled view keeps its
        // holder in its tag, so findViewById is not repeated.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.history_item, parent, false);
            viewHolder = new HistoryViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }
        // Position 0 counts as even, so the first row gets evenRowColor, the second oddRowColor,
        // and so on.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(evenRowColor);
        } else {
            convertView.setBackgroundColor(oddRowColor);
        }
        viewHolder.timeView.setText(dateFormat.format(item.addedOn));
        viewHolder.messageView.setText(item.message);
        viewHolder.titleView.setText(item.addedByName);

        return convertView;
    }
    
    private static class HistoryViewHolder {
        final TextView titleView;
        final TextView timeView;
        final TextView messageView;

        HistoryViewHolder(View convertView) {
            titleView = convertView.findViewById(android.R.id.text1);
            timeView = convertView.findViewById(R.id.eventTime);
            messageView = convertView.findViewById(R.id.message);
        }
    }

}

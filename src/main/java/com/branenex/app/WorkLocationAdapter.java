/*
 * A list adapter that shows each work location's name in one text row. It inflates a single layout
 * and reuses rows through a holder stored in the view tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.WorkLocation;

class WorkLocationAdapter extends BaseItemAdapter<WorkLocation> {

    /**
     * Looks up the row's text view once per inflated view, so recycled rows skip findViewById.
     */
    private static class LocationViewHolder {
        final TextView title;

        LocationViewHolder(View view) {
            title = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    WorkLocationAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationViewHolder viewHolder;
        WorkLocation item = getItem(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.work_location_item,
                    parent, false);
            viewHolder = new LocationViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // The adapter inflates only one layout, so every recycled view's tag holds a
            // LocationViewHolder.
            viewHolder = (LocationViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(item.name);
        return convertView;
    }
}

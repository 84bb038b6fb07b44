/*
 * A list adapter that shows each ticket category's name in one text row. It inflates a single
 * layout and reuses rows through a holder stored in the view tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.TicketCategory;

class TicketCategoryAdapter extends BaseItemAdapter<TicketCategory> {

    /**
     * Looks up the row's text view once per inflated view, so recycled rows skip findViewById.
     */
    private static class CategoryViewHolder {
        final TextView title;

        CategoryViewHolder(View view) {
            title = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    TicketCategoryAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder viewHolder;
        TicketCategory item  = getItem(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().
                    inflate(R.layout.simple_list_item_black_1, parent, false);
            viewHolder = new CategoryViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // The adapter inflates only one layout, so every recycled view's tag holds a
            // CategoryViewHolder.
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(item.name);
        return convertView;
    }
}

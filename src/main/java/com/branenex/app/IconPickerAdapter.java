/*
 * Supplies picker rows that each show one icon drawable beside a text label, built on
 * BaseItemAdapter. getView inflates a row from icon_picker_item only when no recycled row is
 * offered. It keeps an IconViewHolder in the row's tag, so rebinding a reused row skips the view
 * lookups and only swaps the image and text.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class IconPickerAdapter extends BaseItemAdapter<IconPickerAdapter.IconItem> {

    /**
     * One row's data: the drawable resource id shown in the icon view and the text shown beside
     * it.
     */
    static class IconItem {
        int iconRes;
        String label;

        IconItem(int iconRes, String label) {
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    IconPickerAdapter(Activity activity) {
        super(activity);
        items = new ArrayList<>();
    }

    void addItem(IconItem item) {
        items.add(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconItem item = itemList.get(position);
        IconViewHolder holder;
        // A fresh row gets its holder stored as the tag. A recycled row reuses that tag, which
        // works because every row this adapter hands out was created in this branch.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.icon_picker_item,
                    parent, false);
            holder = new IconViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IconViewHolder) convertView.getTag();
        }

        // Both views are set on every bind, so a reused row never keeps the previous item's icon
        // or label.
        holder.icon.setImageResource(item.iconRes);
        holder.labelView.setText(item.label);

        return convertView;
    }

    private static class IconViewHolder {
        final ImageView icon;
        final TextView labelView;

        IconViewHolder(View view) {
            // The row layout must use the platform ids icon and text1, since these lookups fill
            // the holder that every bind writes to.
            icon = (ImageView) view.findViewById(android.R.id.icon);
            labelView = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}

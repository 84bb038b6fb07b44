/*
 * Renders each ItemAttribute as a list row with a title, a type-specific icon and a formatted
 * value. Rows come from getItem in BaseItemAdapter, and inflated rows are reused through a view
 * holder kept in each row's tag. Phone and email rows make the icon clickable and pass the raw
 * value to the AttributeActionListener given at construction. Binding a row also writes empty
 * strings into a null prefix or suffix on the item itself.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.ItemAttribute;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class AttributeListAdapter extends BaseItemAdapter<ItemAttribute> {

    /**
     * A date-only format in the default locale and style, created once per adapter and used only
     * inside getView.
     */
    private final DateFormat dateFormat = SimpleDateFormat.getDateInstance();
    private final AttributeActionListener listener;

    AttributeListAdapter(Activity activity, AttributeActionListener actionListener) {
        super(activity);

        this.listener = actionListener;
    }

    /**
     * Hands over the bare value, without the prefix or suffix shown in the row.
     */
    private void onPhoneClicked(ItemAttribute attribute, View view) {
        listener.onPhone(attribute.value);
    }

    private void onEmailClicked(ItemAttribute attribute, View view) {
        listener.onEmail(attribute.value);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemAttribute item = getItem(position);
        AttributeViewHolder holder;
        // A row is inflated only when no recycled view is offered; a recycled view already carries
        // its holder in its tag.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.flat_attribute_list_item, parent, false);
            holder = new AttributeViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (AttributeViewHolder) convertView.getTag();
        }

        holder.titleView.setText(item.friendlyName);
        String prefixStr = "";
        String suffixStr = "";
        // Null prefix and suffix are replaced on the model object itself, so later readers of the
        // same item see "" instead of null.
        if (item.prefix == null) {
            item.prefix = "";
        }
        if (item.suffix == null) {
            item.suffix = "";
        }

        // The separating space is added only for a non-empty part: prefix "Rs", value "500",
        // suffix "only" gives "Rs 500 only", while an empty prefix gives "500 only".
        if (!item.prefix.isEmpty()) {
            prefixStr = item.prefix + " ";
        }

        if (!item.suffix.isEmpty()) {
            suffixStr = " " + item.suffix;
        }
        // Click listeners are set only for types 5 and 6; a listener from an earlier row is
        // cleared first.
        holder.iconView.setOnClickListener(null);
        holder.iconView.setClickable(false);
        // Type codes 1 to 6 pick the icon and value format; any other code falls through to the
        // plain text layout.
        switch (item.type) {
            case 1:
                holder.iconView.setImageResource(R.drawable.number);
                holder.valueView.setText(prefixStr + item.value + suffixStr);
                break;

            case 2:
                holder.iconView.setImageResource(R.drawable.advances_paid);
                holder.valueView.setText(prefixStr + item.value + suffixStr);
                break;

            case 4:
                holder.iconView.setImageResource(R.drawable.selected_item);
                // Only the exact value "1" shows True; every other value, including "true", shows
                // False.
                holder.valueView.setText(prefixStr + (item.value.equals("1") ? "True" : "False") + suffixStr);
                break;

            case 3:
                holder.iconView.setImageResource(R.drawable.calender);
                // The value must be epoch milliseconds as decimal text; non-numeric text makes
                // parseLong throw NumberFormatException.
                Date date = new Date(Long.parseLong(item.value));
                holder.valueView.setText(prefixStr + dateFormat.format(date) + suffixStr);
                break;

            case 5:
                holder.iconView.setImageResource(R.drawable.phone);
                // Phone numbers are shown bare, so prefix and suffix are ignored for this type.
                holder.valueView.setText(item.value);
                holder.iconView.setOnClickListener(v -> onPhoneClicked(item, v));
                break;

            case 6:
                holder.iconView.setImageResource(R.drawable.email);
                holder.valueView.setText(prefixStr + item.value + suffixStr);
                holder.iconView.setOnClickListener(v -> onEmailClicked(item, v));
                break;

            default:
                holder.iconView.setImageResource(R.drawable.text_image);
                holder.valueView.setText(prefixStr + item.value + suffixStr);
                break;
        }
        return convertView;

    }

    /**
     * Implemented by the screen that owns the list, which decides how to dial or compose mail.
     */
    interface AttributeActionListener {
        void onPhone(String number);
        void onEmail(String email);
    }

    /**
     * Looks up the platform ids text1, text2 and icon, so the row layout must use exactly those
     * ids.
     */
    private static class AttributeViewHolder {
        final TextView titleView;
        final TextView valueView;
        final ImageView iconView;

        AttributeViewHolder(View item) {
            this.titleView = item.findViewById(android.R.id.text1);
            this.valueView = item.findViewById(android.R.id.text2);
            this.iconView = item.findViewById(android.R.id.icon);
        }
    }
}

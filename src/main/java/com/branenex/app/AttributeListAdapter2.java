/*
 * Fills list rows for item attributes, reusing recycled rows through a view holder stored as the
 * row's tag. Each row shows the attribute's friendlyName and name with an icon chosen by type, and
 * shows delete and edit buttons only when the attribute can be changed. The adapter is itself the
 * click listener for those buttons and turns a click into a call on the AttributeActionListener
 * given at construction, using the attribute stored on the clicked button.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.ItemAttribute;

class AttributeListAdapter2 extends BaseItemAdapter<ItemAttribute> implements View.OnClickListener {
    /**
     * Never replaced after construction; every button click goes to it.
     */
    private AttributeActionListener callback;

    /**
     * Delete receives only the attribute id while edit receives the whole attribute.
     */
    interface AttributeActionListener {
        void onDeleteClick(long id);
        void onEditClick(ItemAttribute attribute);
    }

    /**
     * Caches the row's child views so recycled rows skip the lookups; attribute_list_item must use
     * the platform ids text1, text2, icon, icon1 and icon2.
     */
    private static class AttributeViewHolder {
        final TextView label;
        final TextView value;
        final ImageView icon;
        final View deleteButton;
        final View editButton;

        AttributeViewHolder(View view) {
            label = (TextView) view.findViewById(android.R.id.text1);
            value = (TextView) view.findViewById(android.R.id.text2);
            icon =  (ImageView) view.findViewById(android.R.id.icon);
            deleteButton = view.findViewById(android.R.id.icon1);
            editButton = view.findViewById(android.R.id.icon2);
        }
    }

    AttributeListAdapter2(Activity activity, AttributeActionListener listener) {
        super(activity);
        callback = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemAttribute attribute = getItem(position);
        AttributeViewHolder holder;
        if(view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.attribute_list_item, parent, false);
            holder = new AttributeViewHolder(view);
            // Click handlers are set once per new view; onClick tells the buttons apart by view
            // id.
            holder.deleteButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);
            view.setTag(holder);
        } else
            holder = (AttributeViewHolder) view.getTag();
        // Every field is set again on each call, because a recycled view still shows the previous
        // row's data.
        holder.label.setText(attribute.friendlyName);
        holder.value.setText(attribute.name);
        // The attribute type selects the icon; types outside 1 to 6 get the text icon.
        switch(attribute.type) {
            case 1:
                holder.icon.setImageResource(R.drawable.number);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.advances_paid);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.calender);
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.selected_item);
                break;
            case 5:
                holder.icon.setImageResource(R.drawable.phone);
                break;
            case 6:
                holder.icon.setImageResource(R.drawable.email);
                break;
            default:
                holder.icon.setImageResource(R.drawable.text_image);
                break;
        }
        // Visibility is set in both branches, so a recycled row that came from a changeable
        // attribute does not keep showing its buttons.
        if(attribute.canChange) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.editButton.setVisibility(View.VISIBLE);
            // Tags are refreshed only for changeable rows; hidden buttons keep an old tag but
            // cannot be clicked.
            holder.deleteButton.setTag(attribute);
            holder.editButton.setTag(attribute);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The buttons are told apart by the same icon1 and icon2 ids the holder looks up.
        int id = v.getId();
        // The tag must hold the ItemAttribute set in getView for this row.
        if(id == android.R.id.icon1)
            callback.onDeleteClick(((ItemAttribute) v.getTag()).id);
        else if(id == android.R.id.icon2)
            callback.onEditClick((ItemAttribute) v.getTag());
    }
}

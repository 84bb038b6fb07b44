/*
 * Lists named references filtered by a case-insensitive substring search and can add a "none" row
 * at the top. setItems stores the full list and setSearchQuery stores the query; both rebuild the
 * displayed list from the full list through applyFilter.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.ShallowReference;

import java.util.ArrayList;
import java.util.List;

class ShallowReferenceAdapter extends BaseItemAdapter<ShallowReference> {

    /**
     * Full unfiltered list from setItems; applyFilter rebuilds items from it each time the filter
     * runs.
     */
    private List<ShallowReference> items2;
    /**
     * Kept trimmed and lowercase, so applyFilter only has to lowercase each name. An empty query
     * matches every item.
     */
    private String searchQuery = "";
    private boolean showNoneOption;

    public static class ShallowReferenceViewHolder {
        final TextView nameText;

        public ShallowReferenceViewHolder(View shallowReferenceView) {
            nameText = shallowReferenceView.findViewById(R.id.name);
        }
        
    }

    ShallowReferenceAdapter(Activity activity, boolean showNoneOption) {
        super(activity);
        this.showNoneOption = showNoneOption;
    }

    private void applyFilter() {
        // Nothing is filtered until setItems has supplied a list.
        if (items2 == null) {
            return;
        }

        items = new ArrayList<>();

        if (searchQuery.isEmpty()) {
            items.addAll(items2);
        } else {
            for (ShallowReference shallowReference : items2) {
                // For example, the query " Blo " is stored as "blo" and matches a name such as
                // "Block A".
                if (shallowReference.name.toLowerCase().contains(searchQuery)) {
                    items.add(shallowReference);
                }
            }
        }
        
        // a null entry at the top stands for the "none" choice
        if (showNoneOption && !items.isEmpty()) {
            // Not added when the result is empty, so a search with no matches shows no rows
            // instead of a single none row.
            items.add(0, null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShallowReferenceViewHolder shallowReferenceViewHolder;
        ShallowReference shallowReference = getItem(position);

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.shallow_reference_list_item, parent, false);
            shallowReferenceViewHolder = new ShallowReferenceViewHolder(convertView);
            convertView.setTag(shallowReferenceViewHolder);
        } else {
            shallowReferenceViewHolder = (ShallowReferenceViewHolder) convertView.getTag();
        }

        // A null item is the none row that applyFilter places first.
        if (shallowReference == null) {
            shallowReferenceViewHolder.nameText.setText(R.string.none);
        } else {
            shallowReferenceViewHolder.nameText.setText(shallowReference.name);
        }

        return convertView;
    }

    void setSearchQuery(String searchQuery) {
        // The query must not be null. It is trimmed and lowercased once here instead of once per
        // item.
        this.searchQuery = searchQuery.trim().toLowerCase();
        applyFilter();
        notifyDataSetChanged();
    }

    void setItems(List<ShallowReference> items) {
        this.items2 = items;
        // Filters the new list with the query that is already set, so the current search still
        // applies after new items are loaded.
        applyFilter();
    }
}

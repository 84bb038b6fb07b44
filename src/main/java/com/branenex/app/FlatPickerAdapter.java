/*
 * Backs a picker list whose rows are either apartments or flat tree nodes, each with a label and a
 * selected flag. The populate methods replace the row list and set the icon shown for unselected
 * rows. getView shows a check icon for selected rows and that default icon otherwise. When
 * apartments are populated, the pre-selected ones are also copied into a caller map keyed by id.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.Apartment;
import com.branenex.model.FlatTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlatPickerAdapter extends BaseItemAdapter<FlatPickerAdapter.FlatPickerRow> {
    static class FlatPickerRow {
        public boolean selected;
        public String label;
        public Apartment apartment;
        public FlatTreeNode treeNode;
    }

    /**
     * Icon for unselected rows; each populate method resets it to match the kind of row it builds.
     */
    private int defaultIcon = R.drawable.flat;

    static class FlatPickerViewHolder {
        final ImageView icon;
        final TextView label;

        FlatPickerViewHolder(View view) {
            icon = (ImageView) view.findViewById(android.R.id.icon);
            label = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    FlatPickerAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FlatPickerRow row = getItem(position);
        FlatPickerViewHolder holder;
        if(view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.flat_picker_item, parent, false);
            holder = new FlatPickerViewHolder(view);
            view.setTag(holder);
        } else
            holder = (FlatPickerViewHolder) view.getTag();
        if(row.selected)
            holder.icon.setImageResource(R.drawable.selected_item);
        else
            holder.icon.setImageResource(defaultIcon);
        holder.label.setText(row.label);
        return view;
    }

    /**
     * Example: with set {5} and apartments 4 and 5, only row 5 is selected, and a non-null
     * selected map gets 5 mapped to that apartment. Labels use shortName when
     * showSocietyFlatNumbers is true, and flatNo otherwise.
     */
    void populateApartments(List<Apartment> apartments, boolean showSocietyFlatNumbers,
                            Set<Long> set, Map<Long, Apartment> selected) {
        defaultIcon = R.drawable.flat;
        items = new ArrayList<>();
        for(Apartment apartment : apartments) {
            FlatPickerRow item = new FlatPickerRow();
            item.apartment = apartment;
            item.selected = set.contains(apartment.id);
            if (showSocietyFlatNumbers)
                item.label = apartment.shortName;
            else
                item.label = apartment.flatNo;
            items.add(item);
            if(item.selected && selected != null)
                selected.put(apartment.id, apartment);
        }
    }

    void deselectApartment(long id) {
        // Tree-node rows have no apartment and are skipped. Every apartment row with a matching id
        // is cleared, and then the list refreshes.
        for(FlatPickerRow item : itemList)
            if(item.apartment != null && item.apartment.id == id)
                item.selected = false;
        super.refreshList(false);
    }

    /**
     * Tree rows are never marked selected here, so every one shows the block icon.
     */
    void populateFlatTree(List<FlatTreeNode> list) {
        defaultIcon = R.drawable.select_society_block;
        items = new ArrayList<>();
        for(FlatTreeNode node : list) {
            FlatPickerRow row = new FlatPickerRow();
            row.treeNode = node;
            row.label = node.title;
            items.add(row);
        }
    }
}

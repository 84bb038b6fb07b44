/*
 * Lists a society's buildings for picking, with a text filter and an optional empty "none" row.
 * The constructor starts an asynchronous load through DatabaseManager. Its callback sorts the
 * buildings by name, may add a placeholder building, and calls rebuildItems. rebuildItems turns
 * the stored buildings into labelled BlockItems that match the filter and notifies the list on the
 * UI thread. setFilter re-runs the same rebuild over the stored list without reloading.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.SocietyBuilding;

import app.callback.TaskCallback;

import app.api.RequestTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BlockPickerAdapter extends BaseItemAdapter<BlockPickerAdapter.BlockItem> {
    private final DialogHostFragment parent;
    private final boolean hasNoneOption;
    private List<SocietyBuilding> blocks = new ArrayList<>();
    private String filter;
    /**
     * The `none` flag does two things: it adds an "add new" placeholder building at index 0, and
     * it moves the none row to index 1 so that the row follows the placeholder.
     */
    private final boolean noneAtTop;

    static class BlockItem {
        public String label;
        public SocietyBuilding building;
    }

    BlockPickerAdapter(RequestTracker reqState, Activity activity,
                       DialogHostFragment parent, long societyId, boolean forI2n, boolean none) {
        super(activity);
        this.parent = parent;
        this.filter = "";
        this.hasNoneOption = forI2n;
        this.noneAtTop = none;

        createLoader()
                .getBuildingTable()
                .loadBuildings(reqState, societyId, false, new TaskCallback<androidx.collection.LongSparseArray<SocietyBuilding>>() {
                    @Override
                    protected void onUpdate(androidx.collection.LongSparseArray<SocietyBuilding> result) {
                        blocks = DialogUtils.toList(result);
                        // The list is sorted before the placeholder is inserted, so the
                        // placeholder stays first whatever its name.
                        Collections.sort(blocks, (o1, o2) -> compareByName(o1, o2));

                        // No placeholder is added when the load returns no buildings.
                        if (!result.isEmpty() && none) {
                            SocietyBuilding building = new SocietyBuilding();
                            building.name = activity.getString(R.string.add_new);
                            blocks.add(0, building);
                        }
                        rebuildItems();
                    }
                });

    }

    private static int compareByName(SocietyBuilding o1, SocietyBuilding o2) {
        // Orders names alphabetically, ignoring case, so "a-wing" sorts before "B-Wing".
        return o1.name.compareToIgnoreCase(o2.name);
    }

    private void rebuildItems() {
        // With nothing loaded yet, the current items stay as they are and no change is notified.
        if (blocks == null || blocks.isEmpty()) {
            return;
        }

        items = new ArrayList<>();
        // The filter is trimmed and lower-cased and matched as a substring of the lower-cased
        // label, so " WING " matches "A Wing".
        String filterStr = filter.trim().toLowerCase();
        boolean hasFilter = !filterStr.isEmpty();
        for (SocietyBuilding building : blocks) {
            BlockItem item = new BlockItem();
            item.building = building;
            item.label = DialogUtils.buildingLabel(building);
            if (hasFilter) {
                if (item.label.toLowerCase().contains(filterStr)) {
                    items.add(item);
                }
            } else {
                items.add(item);
            }
        }

        // The none row is added only when at least one item matched. With noneAtTop and matches
        // [Add new, A Wing], it lands at index 1, giving [Add new, none, A Wing].
        if (!items.isEmpty() && hasNoneOption) {
            BlockItem item = new BlockItem();
            item.building = null;
            item.label = "";
            items.add(noneAtTop ? 1 : 0, item);
        }

        // The rebuild can run in the loader callback, so the change is notified on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * A new manager is built per call from the parent fragment's activity, which must be attached
     * when the adapter is constructed.
     */
    private DatabaseManager createLoader() {
        return new DatabaseManager(parent.getActivity());
    }

    static class BlockViewHolder {
        final TextView buildingNameView;

        public BlockViewHolder(View v) {
            this.buildingNameView = v.findViewById(R.id.buildingName);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BlockItem item = getItem(position);
        BlockViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.society_block_picker_list_item, parent, false);
            holder = new BlockViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (BlockViewHolder)convertView.getTag();
        }

        // Only the none row has a null building; the placeholder has a building and shows its
        // built label.
        if (item.building == null) {
            holder.buildingNameView.setText(R.string.society_block_none);
        } else {
            holder.buildingNameView.setText(item.label);
        }

        return convertView;
    }

    void setFilter(String filter) {
        this.filter = filter;
        rebuildItems();
    }
}

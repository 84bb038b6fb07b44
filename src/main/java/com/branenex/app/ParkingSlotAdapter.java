/*
 * Adapts parking slots for a list view. buildItems pairs each slot with a display label taken from
 * an apartment map, and getView binds the slot number and that label into recycled row views.
 * buildItems fills the list without telling the view, while setItems swaps the list in and redraws
 * it.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.ParkingSlot;

import java.util.ArrayList;
import java.util.List;

class ParkingSlotAdapter extends BaseItemAdapter<ParkingSlotEntry> {

    /**
     * Caches the two row text views so a recycled row skips repeated findViewById lookups.
     */
    private static class ViewHolder {
        TextView nameView, apartmentView;
    }
    ParkingSlotAdapter(Activity activity) {
        super(activity);
    }
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();

        holder.nameView = v.findViewById(R.id.friendlyName);
        holder.apartmentView = v.findViewById(R.id.apartment);

        return holder;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ParkingSlotEntry entry = getItem(position);
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // is kept in the tag; otherwise the holder stored earlier is read back.
        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.society_parking_list_item, parent, false);
            holder = createViewHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        holder.nameView.setText(entry.slot.slotNo);
        holder.apartmentView.setText(entry.label);
        return convertView;
    }

    List<ParkingSlotEntry> getItems() {
        return items;
    }

    void buildItems(List<ParkingSlot> parkingSlots, LongSparseArray<Apartment> apartmentList) {
        items = new ArrayList<>();
        for (ParkingSlot u: parkingSlots) {
            ParkingSlotEntry e = new ParkingSlotEntry();
            e.slot = u;
            // An apartmentId of zero or less means unassigned; otherwise the id is the key into
            // apartmentList, and that apartment's shortName becomes the label.
            if (u.apartmentId > 0) {
                Apartment apartment = apartmentList.get(u.apartmentId);
                e.label = "Apartment: " + apartment.shortName;
            }
            else
                e.label = "Apartment: <Not assigned>";
            items.add(e);
        }
    }
    void setItems(List<ParkingSlotEntry> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }
}

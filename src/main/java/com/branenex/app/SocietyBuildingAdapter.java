/*
 * Lists society buildings with their floor count and a tally of apartments by allocation status.
 * populateBuildings turns each building, and its apartments looked up by building id, into a row
 * of ready-made strings. getView only copies those strings into cached text views, so the name and
 * counts are formatted once when the list is populated rather than on each bind.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;
import com.branenex.model.SocietyBuilding;

import java.util.ArrayList;
import java.util.List;

class SocietyBuildingAdapter extends BaseItemAdapter<SocietyBuildingAdapter.BuildingRow> {
    SocietyBuildingAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Holds display strings prepared by populateBuildings. floors and apartments carry a leading
     * ": ", while the three status counts are bare numbers.
     */
    static class BuildingRow {
        SocietyBuilding building;
        String name;
        String floors;
        String apartments;
        String occupied;
        String rented;
        String vacant;
    }

    private static class BuildingViewHolder {
        final TextView friendlyName;
        final TextView floors;
        final TextView apartments;
        final TextView occupied;
        final TextView rented;
        final TextView vacant;

        BuildingViewHolder(View layout) {
            friendlyName = (TextView) layout.findViewById(R.id.friendlyName);
            floors = (TextView) layout.findViewById(R.id.floors);
            apartments = (TextView) layout.findViewById(R.id.apartments);
            occupied = (TextView) layout.findViewById(R.id.occupied);
            rented = (TextView) layout.findViewById(R.id.rented);
            vacant = (TextView) layout.findViewById(R.id.vacant);
        }
    }

    /**
     * Example: name "Tower", shortName "T" and buildingNumber 2 give "Tower (T) - 2". An empty or
     * null shortName, or a number of 0 or less, drops that part.
     */
    private String formatBuildingName(SocietyBuilding building) {
        String str = building.name;
        if(building.shortName != null && !building.shortName.isEmpty())
            str += " (" + building.shortName + ")";
        if(building.buildingNumber > 0)
            str += " - " + Integer.toString(building.buildingNumber);
        return str;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BuildingRow item = getItem(position);
        BuildingViewHolder holder;
        if(view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.society_building_list_item, parent, false);
            holder = new BuildingViewHolder(view);
            view.setTag(holder);
        } else
            holder = (BuildingViewHolder) view.getTag();
        holder.friendlyName.setText(item.name);
        holder.floors.setText(item.floors);
        holder.apartments.setText(item.apartments);
        holder.occupied.setText(item.occupied);
        holder.rented.setText(item.rented);
        holder.vacant.setText(item.vacant);
        return view;
    }

    void populateBuildings(List<SocietyBuilding> buildings, LongSparseArray<List<Apartment>> apartments) {
        // Replaces the rows wholesale on each call.
        items = new ArrayList<>();
        for(SocietyBuilding building : buildings) {
            BuildingRow row = new BuildingRow();
            row.building = building;
            row.name = formatBuildingName(building);
            row.floors = ": " + String.valueOf(building.floors);
            // A building with no entry in the map, or with an empty list, shows zero for every
            // count.
            List<Apartment> apartmentList = apartments.get(building.id);
            if(apartmentList == null || apartmentList.isEmpty()) {
                row.occupied = "0";
                row.rented = "0";
                row.vacant = "0";
                row.apartments = ": 0";
            } else {
                row.apartments = ": " + String.valueOf(apartmentList.size());
                // A status outside the three cases below adds to no tally, so occupied plus rented
                // plus vacant can be less than the apartment count. Example: SelfOccupied, Rented
                // and one other status give 1, 1 and 0 against ": 3".
                int occupied = 0, rented = 0, vacant = 0;
                for(Apartment apartment : apartmentList)
                    switch (apartment.allocationStatus) {
                        case SelfOccupied:
                            occupied++;
                            break;
                        case Rented:
                            rented++;
                            break;
                        case Vacant:
                            vacant++;
                            break;
                    }
                row.occupied = String.valueOf(occupied);
                row.rented = String.valueOf(rented);
                row.vacant = String.valueOf(vacant);
            }
            items.add(row);
        }
    }
}

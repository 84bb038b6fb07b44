/*
 * Shows a society's facilities as list rows with a name, a description and an icon. setFacilities
 * wraps each facility in a FacilityItem, replaces the items and asks the list to redraw; getView
 * then binds one row through a cached view holder. The icon is a bundled drawable for the iconType
 * values listed in getView. Otherwise it is an image fetched from the server for this adapter's
 * society, which is why the society id is kept from construction.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.SocietyFacility;

import app.api.ApiSession;

import java.util.ArrayList;
import java.util.List;

class FacilityListAdapter extends BaseItemAdapter<FacilityListAdapter.FacilityItem> {
    /**
     * Fixed at construction and used only to build facility image URLs.
     */
    private long societyId;

    FacilityListAdapter(Activity activity, long societyId) {
        super(activity);
        this.societyId = societyId;
    }

    /**
     * Discards the previous items; notifyDataSetChanged makes the list rebind its rows from the
     * new ones.
     */
    void setFacilities(List<SocietyFacility> facilities) {
        items = new ArrayList<FacilityListAdapter.FacilityItem>();

        for (SocietyFacility facility : facilities) {
            items.add(new FacilityItem(facility));
        }
        notifyDataSetChanged();
    }

    static class FacilityItem {
        SocietyFacility facility;

        FacilityItem(SocietyFacility facility) {
            this.facility = facility;
        }
    }

    /**
     * Holds the title, description and icon views, found once for each inflated row.
     */
    private static class FacilityViewHolder {
        final TextView title;
        final TextView description;
        final ImageView icon;

        FacilityViewHolder(View v) {
            title = (TextView) v.findViewById(android.R.id.text1);
            description = (TextView) v.findViewById(android.R.id.text2);
            TextView button = (TextView) v.findViewById(android.R.id.button1);
            icon = (ImageView) v.findViewById(android.R.id.icon);

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FacilityItem item = getItem(position);
        SocietyFacility facility = item.facility;
        final FacilityViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.society_facility_list_item, parent, false);
            holder = new FacilityViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FacilityViewHolder) convertView.getTag();
        }

        holder.title.setText(facility.name);
        holder.description.setText(facility.description);

        // Runs for every row before the switch, so a recycled icon view is passed to clear whether
        // the row ends with a bundled drawable or a new remote load.
        RequestManagers.forActivity(activity).clear(holder.icon);
        switch (facility.iconType) {
            case 2:
                holder.icon.setImageResource(R.drawable.club_house);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.swimming);
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.gym);
                break;
            case 5:
                holder.icon.setImageResource(R.drawable.meeting_room);
                break;
            case 6:
                holder.icon.setImageResource(R.drawable.theatre);
                break;
            case 7:
                holder.icon.setImageResource(R.drawable.select_flat);
                break;
            case 8:
                holder.icon.setImageResource(R.drawable.parking);
                break;
            case 0:
                holder.icon.setImageResource(R.drawable.facility);
                break;
            default:
                // Unlisted iconType values use the server image when iconId is positive, and the
                // generic facilities drawable otherwise. The URL comes from the session base URL,
                // societyId and facility.id, but the signature key comes from iconId, so the same
                // URL gets a new key whenever iconId changes.
                if (facility.iconId > 0) {
                    String iconUrl = ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/facility/" + facility.id + "/image";

                    LongCacheKey key = new LongCacheKey(facility.iconId);

                    RequestManagers.forActivity(activity).load(iconUrl).signature(key).into(holder.icon);
                } else {
                    holder.icon.setImageResource(R.drawable.facilities);
                }

                break;
        }

        return convertView;
    }
}

/*
 * Shows society vehicles with registration, owner, sticker state, flat and vehicle type, plus the
 * owner's photo. buildApartmentVehicles and buildSocietyVehicles join a vehicle list with an owner
 * lookup and a flat-description lookup, both keyed by the vehicle's ownerId, into
 * SocietyVehicleInfo rows. setItems then installs the result, and getView renders it. The three
 * type icons are loaded once in the constructor and reused for every row.
 */
package com.branenex.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.signature.ObjectKey;
import com.branenex.model.ApartmentMemberDetail;
import com.branenex.model.SocietyMemberDetail;
import com.branenex.model.SocietyVehicleDetail;
import com.branenex.model.User;

import app.api.ApiSession;

import java.util.ArrayList;
import java.util.List;

class SocietyVehicleAdapter extends BaseItemAdapter<SocietyVehicleInfo> {
    private final Drawable bikeIcon;
    private final Drawable carIcon;
    private final Drawable unknownIcon;

    SocietyVehicleAdapter(Activity activity) {
        super(activity);

        carIcon = ContextCompat.getDrawable(activity, R.drawable.car);
        bikeIcon = ContextCompat.getDrawable(activity, R.drawable.bike);
        unknownIcon = ContextCompat.getDrawable(activity, R.drawable.unknown_car);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SocietyVehicleInfo item = getItem(position);
        View view = convertView;
        VehicleViewHolder viewHolder;

        if(view == null) {
            view = activity.getLayoutInflater()
                    .inflate(R.layout.society_vehicle_list_item, parent, false);

            viewHolder = new VehicleViewHolder(view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (VehicleViewHolder)view.getTag();
        }

        viewHolder.registrationView.setText(item.vehicleDetail.vehicle.registrationNumber);
        viewHolder.ownerView.setText(activity.getString(R.string.vehicle_owner,
                                                        item.user.name));

        String idNumber = item.vehicleDetail.societyEntry.stickerNumber;

        // A non-empty sticker number shows the sticker line with a green marker; a null or empty
        // one hides the line and marks the row yellow.
        if(idNumber != null && !idNumber.isEmpty()) {
            viewHolder.stickerView.setVisibility(View.VISIBLE);
            viewHolder.stickerView.setText(activity.getString(R.string.vehicle_sticker,
                                                              idNumber));
            viewHolder.statusMarker.setBackgroundColor(Color.GREEN);
        } else {
            viewHolder.stickerView.setVisibility(View.GONE);
            viewHolder.statusMarker.setBackgroundColor(Color.YELLOW);
        }

        // createItem never leaves description null, so an owner without a flat simply hides this
        // line.
        if(item.description.isEmpty()) {
            viewHolder.flatView.setVisibility(View.GONE);
        } else {
            viewHolder.flatView.setVisibility(View.VISIBLE);
            viewHolder.flatView.setText("Flat: " + item.description);
        }

        // FourWheeler and TwoWheeler get their own icons, and any other type falls back to the
        // unknown icon.
        switch(item.vehicleDetail.vehicle.type) {
            case FourWheeler:
                viewHolder.typeIcon.setImageDrawable(carIcon);
                break;
            case TwoWheeler:
                viewHolder.typeIcon.setImageDrawable(bikeIcon);
                break;
            default:
                viewHolder.typeIcon.setImageDrawable(unknownIcon);
                break;
        }

        // The photo URL is built from the session's base URL and the owner's user id.
        String uri = ApiSession.getInstance().getBaseUrl() + "/rest/users/" + item.user.id +
                     "/photo/thumbnail";

        // Keying the image by the owner's modified-on value makes the image cache fetch a fresh
        // thumbnail after the user changes.
        RequestManagers.forActivity(activity).load(uri)
                .signature(new ObjectKey(item.user.modifiedOn))
                .into(viewHolder.iconView);

        return view;
    }

    /**
     * Pairs a vehicle with its owner's user record and looks up the flat description by ownerId,
     * substituting an empty string when none is found.
     */
    private SocietyVehicleInfo createItem(LongSparseArray<String> apartmentsByOwner,
                                          SocietyVehicleDetail vd,
                                          User user) {
        SocietyVehicleInfo item = new SocietyVehicleInfo();

        item.vehicleDetail = vd;
        item.user = user;

        item.description = apartmentsByOwner.get(vd.vehicle.ownerId);

        if(item.description == null) {
            item.description = "";
        }

        return item;
    }

    /**
     * Keeps only vehicles whose ownerId is in ownersById. For example, three vehicles with owners
     * 5, 7 and 9 and a map holding 5 and 9 yield two items, in input order.
     */
    List<SocietyVehicleInfo> buildApartmentVehicles(List<SocietyVehicleDetail> vehicles,
                                                    LongSparseArray<ApartmentMemberDetail> ownersById,
                                                    LongSparseArray<String> apartmentsByOwner) {
        List<SocietyVehicleInfo> items = new ArrayList<>();

        // Create the vehicle items
        for(SocietyVehicleDetail vd : vehicles) {
            ApartmentMemberDetail owner = ownersById.get(vd.vehicle.ownerId);

            if(owner != null) {
                items.add(createItem(apartmentsByOwner, vd, owner.userInfo));
            }
        }

        return items;
    }

    /**
     * The same join as buildApartmentVehicles, but owners are resolved from the society member
     * map, so vehicles whose owner is absent from it are dropped.
     */
    List<SocietyVehicleInfo> buildSocietyVehicles(List<SocietyVehicleDetail> vehicles,
                                                  LongSparseArray<SocietyMemberDetail> societyMembers,
                                                  LongSparseArray<String> apartmentsByOwner) {
        List<SocietyVehicleInfo> items = new ArrayList<>();

        // Create the vehicle items
        for(SocietyVehicleDetail vd : vehicles) {
            SocietyMemberDetail member = societyMembers.get(vd.vehicle.ownerId);

            if(member != null) {
                items.add(createItem(apartmentsByOwner, vd, member.userInfo));
            }
        }

        return items;
    }

    /**
     * Replaces the shown list by reference; no change notification is sent here.
     */
    void setItems(List<SocietyVehicleInfo> vehicles) {
        items = vehicles;
    }

    private static class VehicleViewHolder {
        final View statusMarker;
        final TextView registrationView, ownerView, stickerView;
        final TextView flatView;
        final ImageView typeIcon;
        final ImageView iconView;

        /**
         * Looks up each child view once, so recycled rows reuse them without another findViewById.
         */
        VehicleViewHolder(View view) {
            iconView = (ImageView) view.findViewById(android.R.id.icon);
            statusMarker = view.findViewById(R.id.statusMarker);
            registrationView = (TextView) view.findViewById(R.id.registrationNumber);
            flatView = (TextView) view.findViewById(R.id.flat);
            ownerView = (TextView) view.findViewById(R.id.owner);
            stickerView = (TextView) view.findViewById(R.id.stickerNumber);
            typeIcon = (ImageView) view.findViewById(R.id.vehicleType);
        }
    }
}

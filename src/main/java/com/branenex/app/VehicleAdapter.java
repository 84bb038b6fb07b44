/*
 * Shows a list of vehicles, each row giving its registration number and an icon chosen by vehicle
 * type. setVehicles swaps the backing list, and getView reuses recycled rows through a holder kept
 * in the view tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.Vehicle;

import java.util.List;

class VehicleAdapter extends BaseItemAdapter<Vehicle> {
    VehicleAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Stores the caller's list reference directly. No change notification is sent here.
     */
    void setVehicles(List<Vehicle> vehicles) {
        this.items = vehicles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Vehicle item = getItem(position);
        final VehicleViewHolder holder;
        // A row is inflated only when none is recycled, and its holder is saved in the tag for
        // reuse.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.user_vehicle_list_item, parent, false);
            holder = new VehicleViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (VehicleViewHolder) convertView.getTag();
        }

        holder.registrationView.setText(item.registrationNumber);
        // Four- and two-wheelers get their own icons, and any other type falls to the default
        // icon.
        switch (item.type) {
            case FourWheeler:
                holder.typeIcon.setImageResource(R.drawable.car);
                break;
            case TwoWheeler:
                holder.typeIcon.setImageResource(R.drawable.bike);
                break;
            default:
                holder.typeIcon.setImageResource(R.drawable.unknown_car);
                break;
        }

        return convertView;
    }

    private static class VehicleViewHolder {
        final TextView registrationView;
        final ImageView typeIcon;

        /**
         * Keeps only the registration text and type icon, looked up once per inflated row.
         */
        VehicleViewHolder(View view) {
            view.findViewById(R.id.statusMarker);
            registrationView = view.findViewById(R.id.registrationNumber);
            TextView stickerNumberView = view.findViewById(R.id.stickerNumber);
            typeIcon = view.findViewById(R.id.vehicleType);
        }
    }
}

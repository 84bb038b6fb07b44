/*
 * Binds vehicle details into list rows, showing a type icon and registration number, and forwards
 * taps on each row's action button to the listener. getView stores the row's vehicle in the
 * button's tag, and onClick reads it back from there.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branenex.model.SocietyVehicleDetail;

import java.util.List;

class VehicleListAdapter extends BaseItemAdapter<SocietyVehicleDetail> implements View.OnClickListener {
	private final OnVehicleClickListener listener;

	public interface OnVehicleClickListener {
		void onVehicleClicked(SocietyVehicleDetail vehicle);
	}

	VehicleListAdapter(Activity activity, OnVehicleClickListener listener) {
		super(activity);
		this.listener = listener;
	}

	public void setItems(List<SocietyVehicleDetail> vehicles) {
		this.items = vehicles;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		SocietyVehicleDetail item = getItem(position);
		VehicleViewHolder holder;

		if (row == null) {
			row = activity.getLayoutInflater().inflate(R.layout.society_member_vehicle_list_item, parent, false);
			holder = new VehicleViewHolder(row);
			// The adapter itself is attached once per inflated row. Which vehicle a click refers
			// to comes from the tag set on each bind, not from this listener.
			holder.actionButton.setOnClickListener(this);
			row.setTag(holder);
		}
		else {
			holder = (VehicleViewHolder) row.getTag();
		}

		switch (item.vehicle.type) {
			case TwoWheeler:
				holder.vehicleIcon.setImageResource(R.drawable.bike);
				break;
			case FourWheeler:
				holder.vehicleIcon.setImageResource(R.drawable.car);
				break;
			default:
				// Any type other than the two cases above gets the generic icon.
				holder.vehicleIcon.setImageResource(R.drawable.unknown_car);
		}
		holder.registrationText.setText(item.vehicle.registrationNumber);
		// Reset on every bind so a recycled row reports its current vehicle rather than the one it
		// first showed.
		holder.actionButton.setTag(item);
		return row;
	}

	private static class VehicleViewHolder {
		final ImageView vehicleIcon;
		final TextView registrationText;
		final ImageView actionButton;

		VehicleViewHolder(View v) {
			vehicleIcon = (ImageView) v.findViewById(android.R.id.icon);
			registrationText = (TextView) v.findViewById(android.R.id.text1);
			actionButton = (ImageView) v.findViewById(android.R.id.icon1);
		}
	}

	@Override
	public void onClick(View view) {
		// The tag holds the vehicle bound by the last getView call for this row.
		SocietyVehicleDetail vehicle = (SocietyVehicleDetail) view.getTag();
		listener.onVehicleClicked(vehicle);
	}
}

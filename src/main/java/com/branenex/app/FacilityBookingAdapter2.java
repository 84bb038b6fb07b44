/*
 * Shows a list of facility bookings, each row with the facility name and icon, an optional
 * purpose, the date, the time range, the booker and the flat. Bookings arrive through setBookings
 * or addBookings. Facility details arrive separately through setFacilities into a map keyed by
 * facility id, which getView looks up for every row to get the name and icon. Rows reuse inflated
 * views through a holder kept in the view's tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import app.api.ApiSession;

import com.bumptech.glide.signature.ObjectKey;

import com.branenex.model.SocietyFacility;
import com.branenex.model.SocietyFacilityBooking;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

class FacilityBookingAdapter2 extends BaseItemAdapter<SocietyFacilityBooking> {
	/**
	 * Built once in the constructor from the activity's date and time settings and reused for
	 * every row.
	 */
	private final DateFormat dateFormat, timeFormat;
	private final long societyId;
	/**
	 * Replaced as a whole by setFacilities; a booking whose facilityId is not in it shows an empty
	 * name and the generic icon.
	 */
	private LongSparseArray<SocietyFacility> facilityMap = new LongSparseArray<SocietyFacility>();

	FacilityBookingAdapter2(Activity activity, final long societyId) {
		super(activity);
		this.societyId = societyId;
		dateFormat = android.text.format.DateFormat.getDateFormat(this.activity);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this.activity);
	}

	/**
	 * Appends to the current list rather than replacing it, then refreshes.
	 */
	void addBookings(List<SocietyFacilityBooking> bookingList) {
		itemList.addAll(bookingList);
		refreshList(false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SocietyFacilityBooking item = getItem(position);
		BookingViewHolder holder;
		int iconId;

		if(convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.facility_booking_list_item, parent, false);
			holder = new BookingViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (BookingViewHolder)convertView.getTag();
		}
		SocietyFacility facility = facilityMap.get(item.facilityId);
		if(facility == null) {
			holder.facilityNameView.setText("");
			// Zero sends the switch below to the generic drawable, so the default branch only runs
			// when facility was found and is not null.
			iconId = 0;
		} else {
			holder.facilityNameView.setText(facility.name);
			iconId = facility.iconType;
		}
		// Both branches set visibility because a recycled row may still carry the previous row's
		// setting.
		if(item.purpose == null || item.purpose.isEmpty()) {
			holder.purposeView.setVisibility(View.GONE);
		} else {
			holder.purposeView.setVisibility(View.VISIBLE);
			holder.purposeView.setText(activity.getString(R.string.purpose_colon, item.purpose));
		}

		holder.dateView.setText(dateFormat.format(item.startTime));
		// The end time is moved forward one second before formatting, so a booking ending at
		// 10:59:59 shows 11:00 instead of 10:59.
		holder.timeView.setText(activity.getString(R.string.date_range, timeFormat.format(item.startTime), timeFormat.format(new Date(item.endTime.getTime() + 1000))));
		holder.bookedByView.setText(activity.getString(R.string.booked_by_arg, item.userName));
		holder.flatView.setText(activity.getString(R.string.flat_colon_arg, item.flatShortName));

		// The row view is recycled, so any image request from an earlier row is cleared before a
		// new icon is set, so that it cannot land later and replace the new icon.
		RequestManagers.forActivity(activity).clear(holder.iconView);
		switch(iconId) {
			case 0:
				holder.iconView.setImageResource(R.drawable.facility);
				break;
			case 3:
				holder.iconView.setImageResource(R.drawable.swimming);
				break;
			case 4:
				holder.iconView.setImageResource(R.drawable.gym);
				break;
			case 8:
				holder.iconView.setImageResource(R.drawable.parking);
				break;
			case 2:
				holder.iconView.setImageResource(R.drawable.club_house);
				break;
			case 7:
				holder.iconView.setImageResource(R.drawable.select_flat);
				break;
			case 6:
				holder.iconView.setImageResource(R.drawable.theatre);
				break;
			case 5:
				holder.iconView.setImageResource(R.drawable.meeting_room);
				break;
			// Reached for an iconType with no built-in drawable: a positive iconId loads the
			// uploaded image, otherwise the plain facilities drawable is used.
			default:
				// custom icon uploaded for the facility, keyed by its modification time
				if(facility.iconId > 0) {
					// The URL stays the same across uploads, so the signature is what makes Glide
					// fetch again instead of showing an older cached image.
					RequestManagers.forActivity(activity).load(ApiSession.getInstance().getBaseUrl() + "/rest/societies/" + societyId + "/facility/" + facility.iconId + "/image").signature(new ObjectKey(facility.modifiedOn)).into(holder.iconView);
				} else {
					holder.iconView.setImageResource(R.drawable.facilities);
				}
				break;
		}

		return convertView;
	}

	/**
	 * Replaces the whole list and notifies directly, unlike addBookings, which goes through
	 * refreshList.
	 */
	void setBookings(List<SocietyFacilityBooking> bookingList) {
		this.items = bookingList;
		notifyDataSetChanged();
	}

	void setFacilities(final List<SocietyFacility> facilityList) {
		// Builds a new map rather than clearing the old one; if two facilities share an id, the
		// later one in the list wins.
		facilityMap = new LongSparseArray<SocietyFacility>();
		for(SocietyFacility facility:facilityList) {
			facilityMap.put(facility.id, facility);
		}
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class BookingViewHolder {
		final ImageView iconView;
		final TextView facilityNameView, purposeView;
		final TextView dateView, timeView, bookedByView, flatView;
		BookingViewHolder(View view) {
			iconView = (ImageView)view.findViewById(android.R.id.icon);
			facilityNameView = (TextView)view.findViewById(android.R.id.text1);
			purposeView = (TextView)view.findViewById(android.R.id.text2);
			dateView = (TextView)view.findViewById(R.id.date);
			timeView = (TextView)view.findViewById(R.id.time);
			bookedByView = (TextView)view.findViewById(R.id.name);
			flatView = (TextView)view.findViewById(R.id.flat);
		}
	}
}

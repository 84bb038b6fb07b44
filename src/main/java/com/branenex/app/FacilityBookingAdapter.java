/*
 * Lists facility bookings as rows, with one booked slot per booking. updateSlots turns each
 * SocietyFacilityBooking into a FacilitySlot with a formatted time range, a purpose label and
 * flags for pending payment and for the current user's own booking. It stores these slots as the
 * adapter items and asks the list to redraw. getView then binds each slot to a recycled row,
 * showing a status icon, the booker's flat and a thumbnail loaded through Glide. The
 * showPendingPayments flag saved by updateSlots is read again in getView to decide whether tapping
 * the photo opens the booker's profile.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.branenex.app.FacilitySlotAdapter2.FacilityActionListener;
import com.branenex.app.FacilitySlotAdapter2.SlotViewHolder;
import com.branenex.model.FacilitySlot;
import com.branenex.model.SocietyFacilityBooking;

import app.api.ApiSession;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.signature.ObjectKey;

public class FacilityBookingAdapter extends BaseItemAdapter<FacilitySlot> {
    private final String bookedText;
    private final int bookedColor;
    private final long currentUserId;
    private final FacilityActionListener listener;

    private boolean showPendingPayments;

    FacilityBookingAdapter(Activity activity, FacilityActionListener listener) {
        super(activity);
        this.listener = listener;
        this.bookedText = activity.getString(R.string.booked);
        // The user id is read once here, so userBooked in updateSlots always compares against the
        // user loaded when the adapter was built.
        this.currentUserId = SessionHelper.loadUser(activity).id;
        bookedColor = ContextCompat.getColor(activity, R.color.facilityBooked);
    }

    /**
     * Only the booker's user id is handed to the listener.
     */
    private void onBookingClicked(SocietyFacilityBooking booking, View v) {
        listener.openUserProfile(booking.userId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        SlotViewHolder holder;

        if (v == null) {
            v = this.activity.getLayoutInflater().inflate(R.layout.facility_slot_list_item, parent, false);
            holder = new SlotViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (SlotViewHolder) v.getTag();
        }
        final FacilitySlot slot = getItem(position);
        holder.timeView.setText(slot.time);
        holder.purposeView.setText(slot.purpose);
        // A recycled row may still carry the previous slot's click listener, so it is cleared
        // first and re-added below only when showPendingPayments is set.
        holder.bookerPhoto.setOnClickListener(null);
        holder.statusView.setText(slot.status);
        v.setBackgroundColor(this.bookedColor);
        // The pending-payment icon wins over the own-booking star. INVISIBLE rather than GONE
        // keeps the icon's space, so rows stay aligned.
        if (slot.pendingPayment) {
            holder.statusIcon.setImageResource(R.drawable.exclamation);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else if (slot.userBooked) {
            holder.statusIcon.setImageResource(R.drawable.btn_star_big_on_selected);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else {
            holder.statusIcon.setVisibility(View.INVISIBLE);
        }
        // Every slot built by updateSlots holds exactly one booking, so index 0 is that booking.
        final SocietyFacilityBooking booking = slot.bookings.get(0);

        if (booking.flatShortName != null && !booking.flatShortName.isEmpty()) {
            holder.bookerNameView.setText(this.activity.getString(R.string.flat_colon_arg, booking.flatShortName));
        } else {
            // Cleared explicitly so a recycled row does not keep the previous slot's flat label.
            holder.bookerNameView.setText("");
        }
        holder.bookerPhoto.setVisibility(View.VISIBLE);
        // Glide's signature is keyed on bookingDate, so the cached thumbnail for the same user URL
        // is reused only while the booking date is the same.
        RequestManagers.forActivity(this.activity).load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + booking.userId + "/photo/thumbnail").signature(new ObjectKey(booking.bookingDate)).into(holder.bookerPhoto);

        if (showPendingPayments) {
            holder.bookerPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBookingClicked(booking, v);
                }
            });
        }
        return v;
    }

    void updateSlots(boolean showPendingPayments, List<SocietyFacilityBooking> bookings) {
        this.showPendingPayments = showPendingPayments;
        // A new list replaces the old items rather than appending, so each call shows exactly the
        // given bookings.
        this.items = new ArrayList<>();
        // 12-hour US format: for example, 21:30 becomes "09:30 PM".
        DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);

        for (SocietyFacilityBooking booking : bookings) {
            FacilitySlot slot = new FacilitySlot();

            slot.bookings = new ArrayList<>();
            slot.startTime = booking.startTime.getTime();
            // One second is added to the end time. A booking from 10:00:00 to 10:59:59 therefore
            // gets an end time of 11:00:00 and shows as "10:00 AM - 11:00 AM".
            slot.endTime = booking.endTime.getTime() + 1000;
            // Continuing the example: (3,600,000 + 1,000) / 60,000 is 60 after integer division.
            slot.minutes = (int) ((slot.endTime - slot.startTime + 1000) / (1000 * 60));
            slot.bookable = false;
            slot.booked = true;
            slot.bookings.add(booking);
            slot.userBooked = (booking.userId == this.currentUserId);
            slot.purpose = booking.purpose;
            if (slot.purpose == null || slot.purpose.isEmpty()) {
                slot.purpose = this.bookedText;
            }
            // A pending booking is flagged for the user's own bookings always, and for other
            // users' bookings only when showPendingPayments is true.
            slot.pendingPayment = (booking.pending && (slot.userBooked || this.showPendingPayments));
            if (slot.userBooked) {
                slot.userBooking = booking;
            }
            // Status is assigned here only for pending payments; other slots keep whatever status
            // FacilitySlot starts with.
            if (slot.pendingPayment) {
                slot.status = "Pending Payment";
            }
            slot.time = timeFormat.format(slot.startTime);
            slot.time += " - " + timeFormat.format(slot.endTime);
            items.add(slot);
        }
        this.notifyDataSetChanged();
    }
}

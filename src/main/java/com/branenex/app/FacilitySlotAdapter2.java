/*
 * Shows a list of facility time slots and gives each row a colour, status text and booker photo;
 * it also holds the dialog that books one slot. setSlots stores the full list and the per-facility
 * settings, then rebuilds the visible rows through applyFilter. setFilter filters right away only
 * when slots are already loaded, so a filter set early takes effect on the next setSlots. Row taps
 * and the booking dialog report back through FacilityActionListener. BookSlotFragment turns the
 * slot size and the allowed duration into seekbar steps and sends the chosen start, end and
 * purpose to bookSlot.
 */
package com.branenex.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.branenex.model.Apartment;
import com.branenex.model.FacilitySlot;
import com.branenex.model.SocietyFacilityBooking;

import app.api.ApartmentService;
import app.api.ApiCallback;
import app.api.ApiSession;
import com.bumptech.glide.signature.ObjectKey;
import retrofit2.Call;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * applyFilter rebuilds the inherited items list from slots and then notifies the list, so the rows
 * shown follow the current filter.
 */
class FacilitySlotAdapter2 extends BaseItemAdapter<FacilitySlot> {

    /**
     * Id of the logged-in user, read once at construction; the "*" filter compares each booking's
     * user id against it.
     */
    private final long currentUserId;
    /**
     * availableColor marks slots the user can still book, and bookedColor marks booked slots that
     * are full or already booked by this user.
     */
    private final int availableColor;
    private final int bookedColor;
    /**
     * Full, unfiltered list from setSlots; it stays null until the first call, and setFilter
     * checks for that before filtering.
     */
    private List<FacilitySlot> slots;

    /**
     * Lowercased in setFilter; null or empty shows every slot, "?", "-" and "*" pick fixed
     * subsets, and any other text is searched in the bookings.
     */
    private String filterText;
    /**
     * Set by setSlots; here it only decides whether a single booker's photo opens that user's
     * profile.
     */
    private boolean canManage;
    /**
     * Booking limit per slot from setSlots; 0 or less turns off the "still has room" colouring of
     * booked slots.
     */
    private int maxBookingsPerSlot;

    /**
     * Localized labels are looked up once here, so getView does not fetch them again for every
     * row.
     */
    private final String availableText, notAvailableText,
    bookedText, pendingPaymentText;

    private final FacilityActionListener listener;

    /**
     * The activity serves as the base adapter's context and as the source of the logged-in user,
     * the colours and the strings; listener receives the row taps.
     */
    FacilitySlotAdapter2(BaseActivity facilityUsers, FacilityActionListener listener) {
        super(facilityUsers);
        currentUserId = SessionHelper.loadUser(facilityUsers).id;
        availableColor = ContextCompat.getColor(facilityUsers, R.color.approvedColor);
        bookedColor = ContextCompat.getColor(facilityUsers, R.color.facilityBooked);

        availableText = facilityUsers.getString(R.string.available);
        notAvailableText = facilityUsers.getString(R.string.not_available);
        bookedText = facilityUsers.getString(R.string.booked);
        pendingPaymentText = facilityUsers.getString(R.string.pending_payment);

        this.listener = listener;

    }

    /**
     * slots must be non-null here, and each slot's bookings list is iterated by the "*" filter and
     * the text filter.
     */
    private void applyFilter() {
        if(filterText != null && !filterText.isEmpty()) {
            items = new ArrayList<>();
            switch (filterText) {
                // "?" keeps every booked slot.
                case "?":
                    for (FacilitySlot slot : slots) {
                        if(slot.booked) items.add(slot);
                    }
                    break;
                // "-" keeps slots that are unbooked and still open for booking.
                case "-":
                    for (FacilitySlot slot : slots) {
                        if(!slot.booked && slot.bookable) items.add(slot);
                    }
                    break;
                // "*" keeps booked slots that have at least one booking by the current user; the
                // break stops at the first match, so each slot is added once.
                case "*":
                    for (FacilitySlot slot : slots) {
                        if (slot.booked) {
                            for (SocietyFacilityBooking b : slot.bookings) {
                                if (b.userId == currentUserId) {
                                    items.add(slot);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // Any other text is matched as a substring of a booking's purpose, flat short name
                // or user name, ignoring case because filterText is already lowercased. Example:
                // "a-1" matches the flat "A-101". A slot with no bookings never matches.
                default:
                    for (FacilitySlot slot : slots) {
                        for (SocietyFacilityBooking b : slot.bookings) {
                            if((b.purpose != null &&
                                            b.purpose.toLowerCase().contains(filterText)) ||
                                    (b.flatShortName != null &&
                                            b.flatShortName.toLowerCase().contains(
                                                    filterText)) ||
                                    (b.userName != null &&
                                            b.userName.toLowerCase()
                                                    .contains(filterText))) {
                                items.add(slot);
                                // Stop at the first matching booking so the slot is not added
                                // twice.
                                break;
                            }
                        }
                    }
            }
        } else {
            // With no filter every slot is shown, in a new list separate from slots.
            items = new ArrayList<>(slots);
        }
        notifyDataSetChanged();
    }

    /**
     * Hands every booking of a group slot to the listener.
     */
    private void onShowBookings(FacilitySlot slot, View btn) {
        listener.showBookings(slot.bookings);
    }

    /**
     * Asks the listener to open the profile of the user who made this booking.
     */
    private void onShowUserProfile(SocietyFacilityBooking b, View btn) {
        listener.openUserProfile(b.userId);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SlotViewHolder holder;
        if(view == null) {
            view = activity.getLayoutInflater().inflate(
                    R.layout.facility_slot_list_item, viewGroup, false);
            holder = new SlotViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (SlotViewHolder) view.getTag();
        }

        FacilitySlot slot = getItem(position);

        holder.timeView.setText(slot.time);
        // Clear any click handler left over from the slot this recycled row showed before; only
        // the booked branches below set a new one.
        holder.bookerPhoto.setOnClickListener(null);

        // Codes 0 to 2 show fixed localized labels, 3 and 4 put purposeParam1 into a template, and
        // any other code shows slot.purpose as given.
        switch (slot.purposeCode) {
            case 0:
                holder.purposeView.setText(availableText);
                break;
            case 1:
                holder.purposeView.setText(notAvailableText);
                break;
            case 2:
                holder.purposeView.setText(bookedText);
                break;
            case 3:
                holder.purposeView
                        .setText(activity.getString(R.string.x_remaining,
                                slot.purposeParam1));
                break;
            case 4:
                holder.purposeView
                        .setText(activity.getString(R.string.x_bookings,
                                slot.purposeParam1));
                break;
            default:
                holder.purposeView.setText(slot.purpose);
                break;
        }

        // Code 1 shows the pending-payment label, 2 puts statusParam1 into the "remaining"
        // template, and any other code shows slot.status as given.
        switch (slot.statusCode) {
            case 1:
                holder.statusView.setText(pendingPaymentText);
                break;
            case 2:
                holder.statusView
                        .setText(activity.getString(R.string.x_remaining,
                                slot.statusParam1));
                break;
            default:
                holder.statusView.setText(slot.status);
                break;
        }

        // Cleared on every bind so a recycled row keeps no old name; only the single-booker branch
        // sets it again.
        holder.bookerNameView.setText("");

        // Every branch sets the background, the status icon, the text colours and the photo
        // visibility, because a recycled row may still carry another slot's look.
        if(slot.booked) {
            // A booked slot still shows as available when a limit is set, the slot is bookable, it
            // is below the limit and this user has not booked it. Example: with limit 3,
            // bookedCount 2 gives the available colour; bookedCount 3, or userBooked, gives
            // bookedColor.
            if(maxBookingsPerSlot > 0 && slot.bookable &&
                    slot.bookedCount < maxBookingsPerSlot && !slot.userBooked) {
                view.setBackgroundColor(availableColor);
                holder.timeView.setTextColor(Color.WHITE);
                holder.purposeView.setTextColor(Color.WHITE);
            }else {
                holder.timeView.setTextColor(Color.BLACK);
                holder.purposeView.setTextColor(Color.BLACK);
                view.setBackgroundColor(bookedColor);
            }
            // Pending payment takes precedence over the star shown for the user's own booking.
            if(slot.pendingPayment) {
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.exclamation);
            } else if(slot.userBooked) {
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon
                        .setImageResource(R.drawable.btn_star_big_on_selected);
            } else {
                holder.statusIcon.setVisibility(View.INVISIBLE);
            }
            holder.bookerPhoto.setVisibility(View.VISIBLE);
            // The group icon opens the list of all bookings; otherwise the first booking stands
            // for the slot, so bookings must not be empty here.
            if(slot.showGroupIcon) {
                holder.bookerPhoto.setImageResource(R.drawable.all_members);
                holder.bookerPhoto.setOnClickListener(v -> onShowBookings(slot, v));
            } else {
                SocietyFacilityBooking b = slot.bookings.get(0);
                if(b.flatShortName != null && !b.flatShortName.isEmpty())
                    holder.bookerNameView.setText(
                        activity.getString(R.string.flat_colon_arg, b.flatShortName));
                else
                    holder.bookerNameView.setText("");
                // Loads the booker's thumbnail from the API base URL; using the booking date as
                // the signature gives a new cache key when that date changes, so an older cached
                // photo is not reused.
                RequestManagers.forActivity(activity)
                        .load(ApiSession.getInstance().getBaseUrl() + "/rest/users/" + b.userId + "/photo" +
                                "/thumbnail")
                        .signature(new ObjectKey(b.bookingDate))
                        .into(holder.bookerPhoto);
                // Only managers can open a member's profile from the photo; for everyone else the
                // click listener stays cleared.
                if(canManage) {
                    holder.bookerPhoto.setOnClickListener(v -> onShowUserProfile(b, v));
                }
            }
        } else if(slot.bookable) {
            view.setBackgroundColor(availableColor);
            holder.statusIcon.setVisibility(View.INVISIBLE);
            holder.bookerPhoto.setVisibility(View.INVISIBLE);
            holder.timeView.setTextColor(Color.WHITE);
            holder.purposeView.setTextColor(Color.WHITE);
        } else {
            view.setBackgroundColor(Color.GRAY);
            holder.statusIcon.setVisibility(View.INVISIBLE);
            holder.bookerPhoto.setVisibility(View.INVISIBLE);
            holder.timeView.setTextColor(Color.BLACK);
            holder.purposeView.setTextColor(Color.BLACK);
        }

        return view;
    }

    /**
     * filter must be non-null. The lowercased text is stored and applied now only if slots are
     * loaded; otherwise setSlots applies it later.
     */
    void setFilter(String filter) {
        filterText = filter.toLowerCase();
        if(slots != null && !slots.isEmpty()) {
            applyFilter();
        }
    }

    /**
     * Sets the slots for the adapter
     * @param canManage - If the current user can manage the slots of the other members
     * @param maxBookingsPerSlot - maximum occurrences of a single slot allowed to be booked
     * @param slots - list of slots to render
     * @return the index of first bookable slot, or -1 if no slot is bookable
     */
    int setSlots(boolean canManage, int maxBookingsPerSlot, List<FacilitySlot> slots) {
        this.canManage = canManage;
        this.maxBookingsPerSlot = maxBookingsPerSlot;
        this.slots = slots;
        // The scan runs on the full slots list before filtering, so the index refers to slots and
        // not to the filtered items. Example: bookable flags false, false, true give 2; all false,
        // or an empty list, leave idx equal to size, which becomes -1.
        int idx = 0;
        for(FacilitySlot s : slots) {
            if(s.bookable) break;
            ++idx;
        }
        if(idx == slots.size()) idx = -1;
        this.applyFilter();
        return idx;
    }

    /**
     * Callbacks from the adapter rows and from BookSlotFragment; the host carries out the booking
     * or the navigation.
     */
    interface FacilityActionListener {
        void showBookings(List<SocietyFacilityBooking> bookings);
        void bookSlot(long apartId, Date timeSlot, Date endTime, String purpose);
        void openUserProfile(long userId);
    }

    /**
     * Dialog that books one slot: the user picks a flat, a purpose and a duration in whole slot
     * steps, and the start and end times go to the listener.
     */
    public static class BookSlotFragment extends DialogHostFragment {

        /**
         * One minute in milliseconds.
         */
        private static final long MINUTE = 60 * 1000;
        /**
         * Running total of minutes for each seekbar step, kept parallel to durationLabels; step n
         * reads index n - 1.
         */
        private final List<Integer> durationMinutes = new ArrayList<>();
        /**
         * startTime is in epoch milliseconds and comes from the arguments; updateBookingInfo
         * derives endTime, which falls one second before the end of the chosen span.
         */
        private long startTime, endTime, societyId;
        /**
         * slotSize and duration are in minutes; durationSteps is the highest selectable step.
         */
        private int slotSize, durationSteps = 0, duration = 0;
        private Date bookingDate;
        private TextView apartmentNameView, durationText,
                timeSelectedMessage, noApartmentMessage;
        private EditText purposeInput;
        private SeekBar durationSeekBar;
        private View nextButton,  previousButton, flatLabel;
        private Button bookSlotButton;
        private FacilityActionListener listener;
        private ErrorHandler statusPresenter;
        /**
         * 0 means no flat is chosen; non-managers can book only once this is positive.
         */
        private long apartmentId = 0;
        private List<String> durationLabels = new ArrayList<>();
        private boolean canManage;
        private int maxSlots;

        /**
         * Fetches the logged-in user's flats in this society. With none and no manage right, the
         * form collapses to a message and the button reads OK; a tap then only dismisses, because
         * apartmentId stays 0. With flats, the first one is preselected.
         */
        private void loadApartments() {
            Call<List<Apartment>> restCall = initState().retrofit.create(
                    ApartmentService.class).getUserApartmentsInSociety(societyId,
                    SessionHelper.loadUser(getActivity()).id);
            new ApiCallback<List<Apartment>>(restCall, initState(), null) {

                @Override
                public void onError(int errorCode, String errorMsg) {
                    statusPresenter.showError(errorMsg);
                }

                @Override
                public void onSuccess(List<Apartment> apartments) {
                    // Managers with no flats keep the full form and can book with apartmentId 0 or
                    // pick a flat.
                    if(apartments.size() == 0) {
                        if(!canManage) {
                            flatLabel.setVisibility(View.GONE);
                            apartmentNameView.setVisibility(View.GONE);
                            noApartmentMessage.setVisibility(View.VISIBLE);
                            purposeInput.setVisibility(View.GONE);
                            durationText.setVisibility(View.GONE);
                            previousButton.setVisibility(View.GONE);
                            nextButton.setVisibility(View.GONE);
                            durationSeekBar.setVisibility(View.GONE);
                            timeSelectedMessage.setVisibility(View.GONE);
                            bookSlotButton.setText(getString(android.R.string.ok));
                        }
                    } else {
                        apartmentNameView.setText(apartments.get(0).shortName);
                        apartmentId = apartments.get(0).id;
                    }
                }
            };
        }

        /**
         * The picked flat replaces the current one; an id of 0 or less resets the label to the
         * choose-flat prompt and leaves non-managers unable to book.
         */
        private void showApartmentPicker(View v) {
            ApartmentPickerFragment f = ApartmentPickerFragment.newInstance(societyId,
                    0, canManage, canManage);
            f.setSelectionListener(new ApartmentPickerAdapter.ApartmentPickerListener() {

                @Override
                public void onApartmentSelected(Apartment apartment) {
                    if(apartment.id > 0)
                        apartmentNameView.setText(apartment.shortName);
                    else
                        apartmentNameView.setText(R.string.choose_flat);
                    apartmentId = apartment.id;
                }

                @Override
                public void onError(String errorMessage) {

                }
            });
            f.show(getActivity().getSupportFragmentManager(), "apartmentPicker");
        }

        /**
         * Packs every setting into the fragment arguments so onCreate can read them back when the
         * fragment is recreated.
         */
        public static BookSlotFragment newInstance(int slotSize, int duration,
                                                   long startTime,
                                                   Date day,
                                                   long societyId,
                                                   boolean canManage,
                                                   int maxSlotsPerBooking) {
            BookSlotFragment f = new BookSlotFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("slotSize", slotSize);
            bundle.putInt("duration", duration);
            bundle.putLong("startTime", startTime);
            bundle.putLong("societyId", societyId);
            bundle.putSerializable("bookingDate", day);
            bundle.putBoolean("canManage", canManage);
            bundle.putInt("maxSlots", maxSlotsPerBooking);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            // slotSize must be non-zero because onCreateView divides by it.
            slotSize = bundle.getInt("slotSize");
            duration = bundle.getInt("duration");
            startTime = bundle.getLong("startTime");
            bookingDate = (Date) bundle.getSerializable("bookingDate");
            societyId = bundle.getLong("societyId");
            canManage = bundle.getBoolean("canManage", false);
            maxSlots = bundle.getInt("maxSlots");
        }

        /**
         * Works out endTime from the selected step and shows the time range. Example: a 10:00
         * start with 30 minutes gives endTime 10:29:59, which is displayed as 10:30 by adding the
         * second back.
         */
        private void updateBookingInfo() {
            int minutes = duration;
            // With several steps the seekbar progress counts from 1, so progress p reads
            // durationMinutes at p - 1; a single step uses duration directly.
            if(durationMinutes.size() > 1)
                minutes = durationMinutes.get(durationSeekBar.getProgress() - 1);
            // MINUTE is a long, so minutes * MINUTE is computed in long arithmetic.
            endTime = startTime + minutes * MINUTE - 1000;
            DateFormat df = SimpleDateFormat.getDateInstance();
            timeSelectedMessage
                .setText(getString(R.string.booking_info,
                        formatTime(startTime),
                        formatTime(endTime + 1000),
                        df.format(bookingDate)));
        }

        /**
         * 12-hour clock with AM/PM, US locale, in the device time zone.
         */
        private String formatTime(long millis) {
            return new SimpleDateFormat("hh:mm a", Locale.US).format(millis);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_book_slot, container,
                    false);
            statusPresenter = new ErrorHandler(view);

            noApartmentMessage = (TextView) view.findViewById(R.id.no_apartment_msg);

            apartmentNameView = (TextView) view.findViewById(R.id.user_apartments);

            purposeInput = (EditText) view.findViewById(R.id.facility_purpose);

            durationSeekBar = (SeekBar) view.findViewById(R.id.durationSelect);

            durationText = (TextView) view.findViewById(R.id.duration);

            timeSelectedMessage = (TextView) view.findViewById(R.id.time_selected_msg);

            nextButton = view.findViewById(R.id.nextButton);

            previousButton = view.findViewById(R.id.previousButton);

            flatLabel = view.findViewById(R.id.flatLabel);

            bookSlotButton = (Button) view.findViewById(R.id.book_slot_button);

            // compute the number of steps for duration seekbar
            durationSteps = duration / slotSize;
            // Steps are whole slots. When maxSlots is set and reached, the steps are capped and
            // duration is trimmed to match; otherwise a partial last slot adds one step. Example:
            // duration 90 with slot 30 gives 3 steps, duration 100 gives 4, and maxSlots 2 with 90
            // gives 2 steps and a duration of 60.
            if(maxSlots > 0 && durationSteps >= maxSlots) {
                durationSteps = maxSlots;
                duration = maxSlots * slotSize;
            } else if((duration % slotSize) != 0) {
                ++durationSteps;
            }
            // One label per step, built from the running total; the last step adds only the
            // remainder. Example: slot 30 with duration 100 gives 30, 60, 90 and 100 minutes,
            // labelled 30 Min., 1 Hr., 1 Hr. 30 Min. and 1 Hr. 40 Min.
            int totalTime = duration;
            durationLabels = new ArrayList<>();
            int progressTime, hours, mins;
            progressTime = 0;
            for(int i = 1; i <= durationSteps; ++i) {
                int currentTime = slotSize;
                if(currentTime > totalTime)
                    currentTime = totalTime;
                progressTime += currentTime;
                hours = progressTime / 60;
                mins = progressTime % 60;
                String label = "";
                if(hours > 0)
                    label = hours + " Hr.";
                if(mins > 0) {
                    if(!label.isEmpty()) label += " ";
                    label += mins + " Min.";
                }
                durationLabels.add(label);
                durationMinutes.add(progressTime);
                totalTime -= currentTime;
            }

            // Needs at least one step, so duration must be positive; the first label is the
            // starting selection.
            durationText.setText(
                    getString(R.string.duration_arg, durationLabels.get(0)));

            // The seekbar runs from 0 to durationSteps and rejects 0, so progress equals the step
            // number and starts at 1.
            if(durationSteps > 1) {
                durationSeekBar.setProgress(0);
                durationSeekBar.setMax(durationSteps);
                durationSeekBar.setProgress(1);

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each button moves one step and keeps the progress within 1 to
                        // durationSteps.
                        if (durationSeekBar.getProgress() < durationSteps)
                            durationSeekBar
                                .setProgress(durationSeekBar.getProgress() + 1);
                    }
                });

                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (durationSeekBar.getProgress() > 1)
                            durationSeekBar
                                    .setProgress(durationSeekBar.getProgress() - 1);
                    }
                });

                durationSeekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onProgressChanged(final SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Bouncing back to step 1 also keeps durationLabels.get(progress -
                                // 1) from being called with -1.
                                if (progress == 0) {
                                    // A zero duration can't be selected
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            seekBar.setProgress(1);
                                        }
                                    });
                                } else {
                                    durationText.setText(
                                            getString(R.string.duration_arg,
                                                    durationLabels.get(progress - 1)));
                                    updateBookingInfo();
                                }
                            }
                        });
            } else {
                // With a single step the duration is fixed, so the step controls are hidden.
                durationSeekBar.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                previousButton.setVisibility(View.GONE);
            }

            apartmentNameView.setOnClickListener(v -> showApartmentPicker(v));

            // Sets endTime before the book button can read it.
            updateBookingInfo();

            bookSlotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Books only when a flat is chosen or the user is a manager, and every tap
                    // dismisses the dialog; setListener must have been called before the tap.
                    if(apartmentId > 0 || canManage)
                        listener.bookSlot(apartmentId, new Date(startTime),
                            new Date(endTime),
                            purposeInput.getText().toString());
                    dismiss();
                }
            });

            // Started after every view is bound, because the callback writes to them.
            loadApartments();

            return view;
        }

        /**
         * The host must set this before the book button is used.
         */
        void setListener(FacilityActionListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Caches a row's child views; several of them use platform ids from android.R in the row
     * layout.
     */
    static class SlotViewHolder {
        final TextView timeView;
        final TextView purposeView;
        final TextView bookerNameView;
        final TextView statusView;
        final ImageView statusIcon;
        final ImageView bookerPhoto;

        SlotViewHolder(View v) {
            timeView = (TextView) v.findViewById(android.R.id.text2);
            purposeView = (TextView) v.findViewById(R.id.purpose);
            bookerNameView = (TextView) v.findViewById(android.R.id.list);
            statusView = (TextView) v.findViewById(android.R.id.text1);
            statusIcon = (ImageView) v.findViewById(android.R.id.icon);
            bookerPhoto = (ImageView) v.findViewById(android.R.id.icon1);
        }
    }
}

/*
 * Shows a society's facility bookings for a date range, which starts as the last 30 days. Each
 * refresh runs in two steps: loadFacilities puts the facility list on the adapter, and only its
 * success calls loadBookings for fromDate to toDate. So every reload goes through loadFacilities:
 * the first view, a newly chosen range, and a broadcast of type 65. The host activity must
 * implement BookingHistoryListener, which receives the view-all range and supplies the host
 * activity and manager flag used to open a booking.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.branenex.model.SocietyFacility;
import com.branenex.model.SocietyFacilityBooking;

import app.api.DateUtils2;
import app.api.FacilityApi;
import app.api.ApiCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

public class BookingHistoryFragment extends BaseFragment {
    /**
     * Read from the fragment arguments in onCreate; each falls back to 0 when its key is missing.
     */
    private long societyId;
    private long userId;
    private BookingHistoryListener listener;
    private FacilityBookingAdapter2 historyAdapter;
    private TextView dateText;
    private TextView emptyText;
    private View viewAllButton;
    private ListView historyList;
    private ErrorHandler messageHelper;
    private View progressView;
    /**
     * Computed when the fragment is created, so the default range runs from 30 days before
     * creation to creation time; both ends are replaced when a range is picked in the dialog.
     */
    private Date fromDate = DateUtils2.subtractDays(new Date(), 30);
    private Date toDate = new Date();

    /**
     * Facilities are set on the adapter before any bookings are requested. On failure only the
     * error is shown, bookings are not fetched, and the list keeps whatever it showed before.
     */
    private void loadFacilities() {
        FacilityApi api = getClientHolder().retrofit.create(FacilityApi.class);
        Call<List<SocietyFacility>> call = api.listFacilities(societyId);
        new ApiCallback<List<SocietyFacility>>(call, getClientHolder(), null) {
            @Override
            public void onError(int errorCode, final String errorMessage) {
                messageHelper.showError(errorMessage);
            }

            @Override
            public void onSuccess(final List<SocietyFacility> items) {
                historyAdapter.setFacilities(items);
                loadBookings();
            }
        };
    }

    /**
     * The progress view stays visible until one of the two callbacks hides it; the range is sent
     * as epoch milliseconds taken from fromDate and toDate.
     */
    private void loadBookings() {
        progressView.setVisibility(View.VISIBLE);
        FacilityApi api = getClientHolder().retrofit.create(FacilityApi.class);
        Call<List<SocietyFacilityBooking>> call = api.listFacilityBookings(societyId, fromDate.getTime(), toDate.getTime());
        new ApiCallback<List<SocietyFacilityBooking>>(call, getClientHolder(), null) {
            @Override
            public void onError(int errorCode, final String errorMessage) {
                progressView.setVisibility(View.GONE);
                messageHelper.showError(errorMessage);
            }

            @Override
            public void onSuccess(final List<SocietyFacilityBooking> bookings) {
                progressView.setVisibility(View.GONE);
                historyAdapter.setBookings(bookings);
                // The empty text is tied to the list only here, after a successful load, rather
                // than when the view is built.
                historyList.setEmptyView(emptyText);
                // The view-all button appears only when at least one booking came back, and is
                // hidden again when a later range returns none.
                if (bookings.size() > 0) {
                    viewAllButton.setVisibility(View.VISIBLE);
                } else {
                    viewAllButton.setVisibility(View.GONE);
                }

            }
        };
    }

    /**
     * The argument keys written here are the ones onCreate reads back.
     */
    public static BookingHistoryFragment newInstance(long societyId, long userId) {
        BookingHistoryFragment fragment = new BookingHistoryFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        args.putLong("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }

    private void updateDateLabel() {
        // Uses the default locale's default date style for both ends, giving a label of the form
        // "From <date> To <date>".
        DateFormat df = SimpleDateFormat.getDateInstance();
        dateText.setText("From " + df.format(fromDate) + " To " + df.format(toDate));
    }

    @Override
    protected void onBroadcastReceived(final Intent intent, int notifType) {
        // Only broadcast type 65 triggers a reload, and the reload is posted to the UI thread
        // because its callbacks change views and the adapter.
        if (notifType == 65) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadFacilities();
                }
            });
        }
    }

    @Override
    public void onAttach(final Context ctx) {
        super.onAttach(ctx);
        // Fails at attach time when the host lacks the interface, because the click handlers below
        // call listener without a null check.
        if (ctx instanceof BookingHistoryListener) {
            listener = (BookingHistoryListener) ctx;
        } else {
            throw new RuntimeException("Missing listener interface");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the arguments set by newInstance.
        Bundle args = getArguments();
        societyId = args.getLong("societyId", 0);
        userId = args.getLong("userId", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(com.branenex.app.R.layout.fragment_booking_history, container, false);
        emptyText = root.findViewById(com.branenex.app.R.id.empty);
        historyList = root.findViewById(com.branenex.app.R.id.history_list);
        historyAdapter = new FacilityBookingAdapter2(getActivity(), societyId);
        progressView = root.findViewById(android.R.id.progress);
        // The view-all button is looked up by android.R.id.text1 in this layout.
        viewAllButton = root.findViewById(android.R.id.text1);
        historyList.setAdapter(historyAdapter);
        dateText = root.findViewById(com.branenex.app.R.id.date);
        updateDateLabel();
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Clearing the range is ignored. Choosing one replaces both dates, rewrites the
                // label and reloads facilities and then bookings.
                DialogUtils.showClearableDateRangeDialog(getActivity(), fromDate, toDate, false, new DialogUtils.DateRangeListener() {
                    @Override
                    public void onRangeCleared() {
                    }

                    @Override
                    public void onRangeChosen(final Date from, final Date to) {
                        fromDate = from;
                        toDate = to;
                        updateDateLabel();
                        loadFacilities();
                    }
                });
            }
        });
        messageHelper = new ErrorHandler(root);
        viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Hands the current range to the host, which decides what view-all opens.
                listener.onDateRangeClick(fromDate, toDate);
            }
        });
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long idVal) {
                // Items from the adapter are cast to bookings; the booking is opened with the host
                // activity, the society, the manager flag and this user.
                SocietyFacilityBooking booking = (SocietyFacilityBooking) historyAdapter.getItem(position);
                ViewFacilityActivity.openBookingDialog(listener.getHostActivity(), societyId,
                        listener.isManager(), userId, booking);
            }
        });
        // The first load starts only after all views, the adapter and messageHelper are assigned,
        // since its callbacks use them.
        loadFacilities();
        return root;
    }

    /**
     * Must be implemented by the activity this fragment attaches to, as onAttach checks.
     */
    interface BookingHistoryListener {
        void onDateRangeClick(Date fromDate, Date toDate);

        BaseActivity getHostActivity();

        boolean isManager();
    }
}

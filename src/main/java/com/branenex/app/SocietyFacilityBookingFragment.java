/*
 * Lists one user's facility bookings for one society in pages of 15. On view creation it fetches
 * the facility list, hands it to the adapter, then fetches the first page of bookings. A full
 * first page installs a scroll listener that fetches further pages, keyed by the last row's start
 * time and id, until a short page or an error arrives. The add button fetches facilities again to
 * offer a picker that opens the facility screen. Tapping a booking opens its dialog through the
 * host, which must implement FacilityBookingListener, and broadcast 65 reloads from the facility
 * step.
 */
package com.branenex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.api.ApiCallback;
import app.api.FacilityApi;

import com.branenex.model.SocietyFacility;
import com.branenex.model.SocietyFacilityBooking;

import java.util.List;

import retrofit2.Call;

public class SocietyFacilityBookingFragment extends BaseFragment {
    /**
     * Host contract checked in onAttach. It supplies the activity and manager flag used by the
     * booking dialog.
     */
    interface FacilityBookingListener {
        boolean isManager();

        BaseActivity getHostActivity();
    }

    private FacilityBookingAdapter2 adapter;
    private ErrorHandler errorView;
    private ListView listView;
    private View emptyView;
    private View progressView;
    private long societyId, userId;
    private FacilityBookingListener listener;
    /**
     * Keeps loadNextPage from starting a second page request while one is running. It is set under
     * loadLock and cleared in that request's callbacks.
     */
    private transient boolean loadingInProgress;
    private final Object loadLock = new Object();

    private void loadFacilities() {
        // A society id of 0, which getLong also returns when the argument is absent, skips loading
        // entirely.
        if (societyId == 0)
            return;

        Call call = getClientHolder().retrofit.create(FacilityApi.class)
                .listFacilities(societyId);
        new ApiCallback<List<SocietyFacility>>(call, getClientHolder(), null) {
            @Override
            public void onSuccess(List<SocietyFacility> list) {
                // Bookings are fetched only after facilities, so the adapter already holds the
                // facilities when the bookings arrive.
                adapter.setFacilities(list);
                loadBookings();
            }

            @Override
            public void onError(int errorCode, String message) {
                errorView.showError(message);
            }
        };
    }

    private void loadBookings() {
        progressView.setVisibility(View.VISIBLE);
        Call call = getClientHolder().retrofit.create(FacilityApi.class)
                .listUserFacilityBookings(societyId, userId, 0, 0, 15);
        new ApiCallback<List<SocietyFacilityBooking>>(call, getClientHolder(), null) {
            @Override
            public void onSuccess(List<SocietyFacilityBooking> list) {
                adapter.setBookings(list);
                // The empty view is attached only after the first result, so it does not show
                // while loading.
                listView.setEmptyView(emptyView);
                progressView.setVisibility(View.GONE);
                // A page shorter than 15 is treated as the last one, so no paging listener is
                // added.
                if (list.size() >= 15) {
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            // Skips calls made before any row is laid out.
                            if (visibleItemCount == 0)
                                return;

                            // Matches once four or fewer rows remain below the visible ones,
                            // so a fast fling that skips past that point still triggers loading.
                            if (firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
                                loadNextPage();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                errorView.showError(message);
                progressView.setVisibility(View.GONE);
            }
        };
    }

    private void showFacilityPicker(View anchorView) {
        Call call = getClientHolder().retrofit.create(FacilityApi.class)
                .listFacilities(societyId);
        new ApiCallback<List<SocietyFacility>>(call, getClientHolder(), null) {
            @Override
            public void onSuccess(List<SocietyFacility> list) {
                // An empty list shows an error instead of an empty dialog.
                if (list.size() <= 0) {
                    errorView.showError("No facilities available for booking");
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                String[] items = new String[list.size()];
                for (int i = 0; i < items.length; i++) {
                    SocietyFacility f = list.get(i);
                    items[i] = f.name;
                }
                builder.setTitle("Choose Facility to Book");
                // which indexes list directly because items was filled in the same order.
                builder.setItems(items, (dialog, which) -> {
                    SocietyFacility facility = list.get(which);
                    Intent intent = new Intent(getActivity(), ViewFacilityActivity.class);
                    intent.putExtra("societyId", societyId);
                    intent.putExtra("facilityId", facility.id);
                    intent.putExtra("facility", facility);
                    startActivity(intent);
                    dialog.dismiss();
                });
                builder.show();
            }

            @Override
            public void onError(int errorCode, String message) {
                errorView.showError(message);
            }
        };
    }

    private void loadNextPage() {
        // Checking and setting the flag under the lock lets two quick scroll callbacks start only
        // one request.
        synchronized (loadLock) {
            if (loadingInProgress)
                return;

            loadingInProgress = true;
        }

        progressView.setVisibility(View.VISIBLE);
        // The last loaded row is the cursor: its start time and id are sent so the next page
        // begins after it.
        SocietyFacilityBooking lastBooking = adapter.getItem(adapter.getCount() - 1);
        Call call = getClientHolder().retrofit.create(FacilityApi.class)
                .listUserFacilityBookings(societyId, userId, lastBooking.startTime.getTime(), lastBooking.id, 15);
        new ApiCallback<List<SocietyFacilityBooking>>(call, getClientHolder(), null) {
            @Override
            public void onSuccess(List<SocietyFacilityBooking> list) {
                // A short page ends paging by removing the scroll listener.
                if (list.size() < 15) {
                    listView.setOnScrollListener(null);
                }

                adapter.addBookings(list);
                progressView.setVisibility(View.GONE);
                loadingInProgress = false;
            }

            @Override
            public void onError(int errorCode, String message) {
                // After an error, paging stops until a full reload through loadBookings installs
                // the listener again.
                listView.setOnScrollListener(null);
                errorView.showError(message);
                progressView.setVisibility(View.GONE);
                loadingInProgress = false;
            }
        };
    }

    /**
     * Arguments go through the Bundle so they survive the fragment being recreated, and onCreate
     * reads them back.
     */
    public static SocietyFacilityBookingFragment newInstance(long societyId, long userId) {
        SocietyFacilityBookingFragment fragment = new SocietyFacilityBookingFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("societyId", societyId);
        bundle.putLong("userId", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int msgId) {
        if (msgId == 65) {
            // The reload is posted to the UI thread because it touches views.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadFacilities();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, rather than later on
        // a click.
        if (context instanceof FacilityBookingListener) {
            listener = (FacilityBookingListener) context;
        } else {
            throw new RuntimeException("Missing listener interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        societyId = bundle.getLong("societyId");
        userId = bundle.getLong("userId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh adapter is made with each new view, so each new view starts empty and
        // loadFacilities fills it again.
        adapter = new FacilityBookingAdapter2(getActivity(), societyId);

        View view = inflater.inflate(R.layout.fragment_society_facility_booking, container, false);
        errorView = new ErrorHandler(view);
        listView = view.findViewById(R.id.society_facility_booking_list);
        listView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.empty);
        progressView = view.findViewById(android.R.id.progress);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SocietyFacilityBooking booking = adapter.getItem(position);
                // The manager flag and host activity are read from the listener at click time.
                ViewFacilityActivity.openBookingDialog(listener.getHostActivity(), societyId, listener.isManager(), userId, booking);
            }
        });

        loadFacilities();

        view.findViewById(R.id.fabAdd).setOnClickListener((View fab) -> showFacilityPicker(fab));
        return view;
    }
}

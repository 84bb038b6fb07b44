/*
 * Lists a society's vehicle history 30 entries at a time, filtered by vehicle number and sticker
 * number, and fetches the next page when the list is scrolled to its end. Tapping a filter label
 * opens a text dialog; entering text or pressing reset updates the label and filter string, then
 * reloads from the first page. The loading and reloadPending flags keep requests one at a time: a
 * reload asked for during any load is held, then run from finishLoading once that load ends. Each
 * row shows an icon for the vehicle type, the message with optional owner, flat and sticker lines,
 * and who made the change and how long ago.
 */
package com.branenex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.branenex.model.VehicleHistory;

import app.api.ApiCallback;
import app.api.VehicleService;

import retrofit2.Call;

import java.util.Date;
import java.util.List;

public class ViewVehicleHistory extends BaseActivity implements View.OnClickListener {
    private long societyId;
    private ListView listView;
    private View emptyView;
    private VehicleHistoryAdapter adapter;
    private ErrorHandler errorPresenter;
    private TextView vehicleText;
    private TextView stickerText;
    private ImageView expandButton;
    private View filterConditions;
    /**
     * An empty string means no filter; it is sent to the server unchanged.
     */
    private String vehicleFilter = "";
    private String stickerFilter = "";
    private boolean loading;
    /**
     * Set by reloadHistory while a load is running; finishLoading clears it and runs the held
     * reload.
     */
    private boolean reloadPending;
    private final Object loadLock = new Object();

    /**
     * The filter panel starts expanded; toggleFilters flips this flag after each swap.
     */
    private boolean filterExpanded = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_vehicle_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);
        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);
        vehicleText = (TextView) findViewById(R.id.vehicle);
        stickerText = (TextView) findViewById(R.id.stickerNumber);
        expandButton = (ImageView) findViewById(R.id.expandButton);
        filterConditions = findViewById(R.id.filterConditions);

        findViewById(R.id.reset).setOnClickListener(this);
        errorPresenter = new ErrorHandler(this);

        // The apply button only collapses or expands the panel; the filter dialogs have already
        // reloaded the list.
        findViewById(R.id.applyFilter).setOnClickListener(v -> toggleFilters(v));
        expandButton.setOnClickListener(v -> toggleFilters(v));
        vehicleText.setOnClickListener(this);
        stickerText.setOnClickListener(this);

        adapter = new VehicleHistoryAdapter(this);
        listView.setAdapter(adapter);
        // The first load runs with both filters empty.
        reloadHistory();
    }

    /**
     * Hides the conditions and shows the down arrow when the panel was expanded, and does the
     * reverse otherwise.
     */
    private void toggleFilters(View v) {
        if (filterExpanded) {
            filterConditions.setVisibility(View.GONE);
            expandButton.setImageResource(R.drawable.arrow_down);
        } else {
            filterConditions.setVisibility(View.VISIBLE);
            expandButton.setImageResource(R.drawable.arrow_up);
        }

        filterExpanded = !filterExpanded;
    }

    /**
     * Fetches the first 30 entries from cursor 0 and replaces the list. While another load runs
     * it is queued, so a filter changed mid-load is applied once that load ends.
     */
    private void reloadHistory() {
        if (loading) {
            reloadPending = true;
            return;
        }

        loading = true;
        VehicleService vehicleService = initState().retrofit.create(VehicleService.class);
        Call<List<VehicleHistory>> historyCall = vehicleService.getVehicleHistory(societyId, 0, 30, vehicleFilter, stickerFilter);
        new ApiCallback<List<VehicleHistory>>(historyCall, initState(), this) {
            @Override
            public void onError(int responseCode, String errorMessage) {
                // finishLoading comes first, so a held filter reload still starts after a failure.
                finishLoading();
                errorPresenter.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<VehicleHistory> result) {
                // If a reload was held, finishLoading starts it before this result is shown, so
                // these older items stay on screen only until the newer response replaces them.
                finishLoading();
                listView.setEmptyView(emptyView);
                adapter.setSourceItems(result);
                adapter.notifyDataSetChanged();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each reload installs a new listener, which brings paging back after the
                        // end of the list or an error removed it.
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {

                            }

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                if (visibleItemCount == 0) {
                                    return;
                                }

                                // There is no footer here, so the row count equals the entry
                                // count. With 30 entries loaded, reaching the last row fetches
                                // more; with 12 entries the check never passes.
                                if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount >= 30) {
                                    loadMoreHistory();
                                }
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * The flag must be cleared before the held reload runs, or reloadHistory would just hold
     * itself again.
     */
    private void finishLoading() {
        loading = false;
        if (reloadPending) {
            reloadPending = false;
            reloadHistory();
        }
    }

    private void loadMoreHistory() {
        // An empty list has no last entry to take the position from.
        if (adapter.isEmpty()) {
            return;
        }

        // Checking and setting the flag under the lock lets only one scroll callback start a
        // request.
        synchronized (loadLock) {
            if (loading) {
                return;
            }

            loading = true;
        }

        // The id of the last entry shown is sent as the position, together with the current
        // filters.
        VehicleHistory lastVehicleHistory = (VehicleHistory) adapter.getItem(adapter.getCount() - 1);
        VehicleService vehicleService = initState().retrofit.create(VehicleService.class);
        Call<List<VehicleHistory>> historyCall = vehicleService.getVehicleHistory(
                societyId, lastVehicleHistory.id, 30, vehicleFilter, stickerFilter);

        new ApiCallback<List<VehicleHistory>>(historyCall, initState(), this) {
            @Override
            public void onError(int responseCode, String errorMessage) {
                finishLoading();
                // A failed page stops paging until the next reload installs a listener.
                listView.setOnScrollListener(null);
                errorPresenter.showError(errorMessage);
            }

            @Override
            public void onSuccess(List<VehicleHistory> result) {
                // Fewer than 30 results means the end was reached, so no further scroll requests
                // are made.
                if (result.isEmpty() || result.size() < 30) {
                    listView.setOnScrollListener(null);
                }

                adapter.addAllItems(result);
                // Clearing the flag here also starts any filter reload asked for while this page
                // was loading.
                finishLoading();
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vehicle: {
                // The dialog opens with the current filter filled in. Entering empty text shows
                // the "any" label and clears the filter; cancelling changes nothing.
                DialogUtils.showOptionalTextInputDialog(this, getString(R.string.vehicle_no), null,
                        InputType.TYPE_CLASS_TEXT, vehicleFilter, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        if (text.isEmpty()) {
                            vehicleText.setText(R.string.any);
                        } else {
                            vehicleText.setText(text);
                        }

                        vehicleFilter = text;
                        reloadHistory();
                    }

                    @Override
                    public void onTextCancelled() {

                    }
                });
                break;
            }

            case R.id.stickerNumber: {
                // Same flow as the vehicle filter, applied to the sticker number.
                DialogUtils.showOptionalTextInputDialog(this, getString(R.string.sticker_no), null,
                        InputType.TYPE_CLASS_TEXT, stickerFilter, new DialogUtils.TextInputListener() {
                    @Override
                    public void onTextEntered(String text) {
                        if (text.isEmpty()) {
                            stickerText.setText(R.string.any);
                        } else {
                            stickerText.setText(text);
                        }

                        stickerFilter = text;
                        reloadHistory();
                    }

                    @Override
                    public void onTextCancelled() {

                    }
                });
                break;
            }

            // Clears both filters and reloads even when they were already empty.
            case R.id.reset: {
                vehicleText.setText(R.string.any);
                stickerText.setText(R.string.any);
                vehicleFilter = "";
                stickerFilter = "";
                reloadHistory();
                break;
            }
        }
    }

    /**
     * Holds a row's child views and is stored as the row's tag, so recycled rows skip the lookups.
     */
    private static class VehicleHistoryViewHolder {
        final ImageView iconView;
        final TextView vehicleNoView;
        final TextView detailsView;
        final TextView changedByView;

        VehicleHistoryViewHolder(View view) {
            iconView = (ImageView)view.findViewById(android.R.id.icon);
            vehicleNoView = (TextView)view.findViewById(android.R.id.text1);
            detailsView = (TextView)view.findViewById(android.R.id.text2);
            changedByView = (TextView)view.findViewById(android.R.id.button1);
        }
    }

    /**
     * The three icons are loaded once in the constructor and shared by every row.
     */
    private static class VehicleHistoryAdapter extends BaseItemAdapter<VehicleHistory> {
        private final Drawable carIcon;
        private final Drawable bikeIcon;
        private final Drawable unknownIcon;

        VehicleHistoryAdapter(Activity activity) {
            super(activity);
            carIcon = ContextCompat.getDrawable(activity, R.drawable.car);
            bikeIcon = ContextCompat.getDrawable(activity, R.drawable.bike);
            unknownIcon = ContextCompat.getDrawable(activity, R.drawable.unknown_car);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VehicleHistory history = (VehicleHistory) getItem(position);
            VehicleHistoryViewHolder vehicleHistoryViewHolder;

            // A new row is inflated only when no recycled view is given; otherwise its holder
            // comes back from the tag.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.vehicle_history_item, parent, false);
                vehicleHistoryViewHolder = new VehicleHistoryViewHolder(convertView);
                convertView.setTag(vehicleHistoryViewHolder);
            } else {
                vehicleHistoryViewHolder = (VehicleHistoryViewHolder)convertView.getTag();
            }

            vehicleHistoryViewHolder.vehicleNoView.setText(history.vehicleNo);
            // The message comes first, then a line for each of owner, flat and sticker that is
            // present and non-empty; an entry with only an owner gives the message, a line break
            // and "Owner: " followed by the name.
            StringBuilder buffer = new StringBuilder();
            buffer.append(history.message);
            if (history.ownerName != null && !history.ownerName.isEmpty()) {
                buffer.append("\n");
                buffer.append("Owner: ");
                buffer.append(history.ownerName);
            }

            if (history.flatNo != null && !history.flatNo.isEmpty()) {
                buffer.append("\n");
                buffer.append("Flat No: ");
                buffer.append(history.flatNo);
            }

            if (history.stickerNo != null && !history.stickerNo.isEmpty()) {
                buffer.append("\n");
                buffer.append("Sticker No: ");
                buffer.append(history.stickerNo);
            }

            vehicleHistoryViewHolder.detailsView.setText(buffer.toString());
            // The time is relative to now at minute resolution, giving text such as "5 minutes
            // ago".
            CharSequence changedOn = DateUtils.getRelativeTimeSpanString(
                    history.changedOn.getTime(), (new Date()).getTime(), DateUtils.MINUTE_IN_MILLIS);
            vehicleHistoryViewHolder.changedByView.setText("By: " + history.changedByName + ", " + changedOn);
            // FourWheeler gets the car icon, TwoWheeler the bike icon, and any other type the
            // unknown icon.
            switch (history.type) {
                case FourWheeler:
                    vehicleHistoryViewHolder.iconView.setImageDrawable(carIcon);
                    break;
                case TwoWheeler:
                    vehicleHistoryViewHolder.iconView.setImageDrawable(bikeIcon);
                    break;
                default:
                    vehicleHistoryViewHolder.iconView.setImageDrawable(unknownIcon);
                    break;
            }

            return convertView;
        }
    }
}

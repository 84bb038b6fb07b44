/*
 * Lists a society's parking slots with the apartment each belongs to, and offers text search,
 * multi-select delete and an add button. Two loads feed the list: an apartment map fetched while
 * it is missing, and the slot list fetched on every refresh. The adapter is rebuilt only once both
 * have arrived. fetchSlots blocks overlapping refreshes with refreshInProgress and refreshPending,
 * so any requests made during a refresh collapse into one extra forced refresh. Tapping a slot
 * hands the slot and its apartment to SocietyParkingActivity through its static fields, and that
 * screen's code 40 broadcast triggers a reload here.
 */
package com.branenex.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callback.TaskCallback;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.Apartment;
import com.branenex.model.ParkingSlot;

import java.util.ArrayList;
import java.util.List;

public class SocietyParkingSlotsActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefresh;
    private boolean refreshInProgress;
    /**
     * Set when a fetch is asked for while one is running. However many requests arrive meanwhile,
     * finishRefresh starts only one more fetch, always with refresh true.
     */
    private boolean refreshPending;
    private ErrorHandler refreshNotifier;
    private List<ParkingSlot> slots;
    /**
     * Apartments keyed by id. fetchSlots requests this map only while the field is null, so it is
     * loaded once and later refreshes reuse it.
     */
    private LongSparseArray<Apartment> apartmentMap;
    private ParkingSlotAdapter adapter = null;
    private ListView slotList;
    private ErrorHandler contentNotifier;
    private long societyId;
    /**
     * Kept in lower case so the matching in applySearchFilter ignores case. An empty string means
     * no filter.
     */
    private String searchQuery = "";
    /**
     * The full item list built from slots and apartments. The adapter's own list may be a filtered
     * subset of it.
     */
    private List<ParkingSlotEntry> displayedItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_society_parking_slots);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        slotList = (ListView) findViewById(R.id.parkingList);
        slotList.setEmptyView(findViewById(android.R.id.empty));

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(() -> onRefreshRequested());
        refreshNotifier = new ErrorHandler(swipeRefresh);
        societyId = getIntent().getLongExtra("societyId", 0);

        contentNotifier = new ErrorHandler(findViewById(android.R.id.content));
        slotList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        slotList.setMultiChoiceModeListener(new MultiChoiceCounterListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    // Reads the checked positions before mode.finish() ends the selection mode.
                    deleteSelectedSlots();
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_society_parking_multiselect, menu);
                return true;
            }
        });
        adapter = new ParkingSlotAdapter(this);
        slotList.setAdapter(adapter);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SocietyParkingSlotsActivity.this,
                        SocietyParkingActivity.class);
                intent.putExtra("societyId", societyId);
                startActivity(intent);
            }
        });
        // The add button is shown here only when the user's permissions for this society allow
        // managing flats.
        if (SessionHelper.getPermissions(this, societyId).permissions.canManageFlats()) {
            fab.show();
        }
        slotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current items, which may be filtered by the
                // search.
                ParkingSlotEntry item = (ParkingSlotEntry) adapter.getItem(position);
                Intent intent = new Intent(SocietyParkingSlotsActivity.this,
                        SocietyParkingActivity.class);
                intent.putExtra("societyId", societyId);
                intent.putExtra("parkingSlotId", item.slot.id);
                SocietyParkingActivity.cachedParkingSlot = item.slot;
                // The apartment can be null when none matches the slot's apartmentId. The edit
                // screen then fetches the apartment if the slot has one.
                SocietyParkingActivity.cachedApartment = apartmentMap.get(item.slot.apartmentId);
                startActivity(intent);
            }
        });
        // The first load and the saved-slot broadcast pass refresh false. Swipe, delete and queued
        // reruns pass true.
        fetchSlots(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_society_parking_list, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is lower-cased once here, so applySearchFilter lower-cases only the
                // item text.
                searchQuery = newText.toLowerCase();
                applySearchFilter();
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Setting an empty query on collapse resets searchQuery through onQueryTextChange,
                // so the full list comes back.
                searchView.setQuery("", false);
                invalidateOptionsMenu();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    private void refreshAdapterData() {
        // Either load may finish first. Nothing is built until both slots and apartmentMap are
        // set, so whichever arrives second does the build.
        if (slots != null && apartmentMap != null) {
            adapter.buildItems(slots, apartmentMap);
            // Saved as the unfiltered set before applySearchFilter narrows the adapter's list.
            displayedItems = adapter.getItems();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applySearchFilter();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void deleteSelectedSlots() {
        // The checked positions are copied. Each index below the adapter count is then tested, so
        // the chosen entries come from the list as currently filtered.
        SparseBooleanArray selectedItems = slotList.getCheckedItemPositions().clone();
        List<ParkingSlotEntry> selectedSlots = new ArrayList<ParkingSlotEntry>();
        int count = adapter.getCount();
        for (int idx = 0; idx < count; ++idx) {
            if (selectedItems.get(idx)) {
                selectedSlots.add(adapter.getItem(idx));
            }
        }
        deleteSlots(selectedSlots);
    }

    private void deleteSlots(List<ParkingSlotEntry> selectedSlots) {
        // One delete request per slot; each success triggers a forced refetch, which is queued
        // while one is already running.
        for (ParkingSlotEntry slotEntry: selectedSlots) {
            String path = "rest/societies/" + societyId + "/parking/" + slotEntry.slot.id;
            new ApiTask(path, initState(), this) {
                @Override
                protected void onError(int statusCode, String message) {
                    contentNotifier.showError(message);
                }

                @Override
                protected void onSuccess() {
                    fetchSlots(true);
                }
            };
        }
    }

    private void applySearchFilter() {
        // There is nothing to filter before the first slot list arrives.
        if (slots == null) {
            return;
        }
        if (displayedItems == null) {
            // Covers a query typed before refreshAdapterData has stored the full list.
            displayedItems = adapter.getItems();
        }
        List<ParkingSlotEntry> items;
        if (!searchQuery.isEmpty()) {
            // Filter the elements
            items = new ArrayList<ParkingSlotEntry>();
            for (ParkingSlotEntry entry: displayedItems) {
                // && binds tighter than ||, so a null slotNo skips only the slot-number test and
                // the label is still checked. Example: the query "b1" matches slot "B12", or any
                // entry whose label contains "b1".
                if (entry.slot.slotNo != null && entry.slot.slotNo.toLowerCase().contains(searchQuery)
                        || entry.label.toLowerCase().contains(searchQuery)) {
                    items.add(entry);
                }
            }
        }
        else {
            // Search field is empty
            // Set the original elements to view
            items = displayedItems;
        }
        // With an empty query the adapter gets displayedItems itself, which restores every entry.
        adapter.setItems(items);
    }

    private void onRefreshRequested() {
        fetchSlots(true);
    }

    private void fetchSlots(boolean refresh) {
        // A call made during a running fetch only records the request, and its refresh flag is
        // dropped.
        if (refreshInProgress) {
            refreshPending = true;
            return;
        }
        swipeRefresh.setRefreshing(true);
        refreshInProgress = true;
        // The apartment map is loaded with refresh false. Its callback never touches
        // refreshInProgress, which only the slot load clears.
        if (apartmentMap == null) {
            getSocietyDataLoader().getApartmentTable().loadApartmentMap(initState(),
                    societyId, false,
                    new TaskCallback<LongSparseArray<Apartment>>() {
                        @Override
                        protected void onWarn(int status, String message) {
                            refreshNotifier.showError(message);
                        }

                        @Override
                        protected void onUpdate(LongSparseArray<Apartment> result) {
                            apartmentMap = result;
                            refreshAdapterData();
                        }
            });
        }
        getSocietyDataLoader().getParkingTable().loadSlots(initState(), societyId, refresh,
                new TaskCallback<List<ParkingSlot>>() {
            @Override
            protected void onWarn(int status, String message) {
                refreshNotifier.showError(message);
                // The spinner stops and the guard is released on failure too. Without this, every
                // later refresh would stay queued.
                swipeRefresh.setRefreshing(false);
                finishRefresh();
            }

            @Override
            protected void onUpdate(List<ParkingSlot> result) {
                slots = result;
                refreshAdapterData();
                swipeRefresh.setRefreshing(false);
                finishRefresh();
            }
        });
    }

    private void finishRefresh() {
        // Clears the guard before the rerun so that the new fetchSlots call is not itself queued.
        refreshInProgress = false;
        if (refreshPending) {
            refreshPending = false;
            fetchSlots(true);
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int requestCode) {
        // code 40 is sent after a parking slot was saved
        if (requestCode == 40) {
            fetchSlots(false);
        }
    }
}

/*
 * Fragment that lists a society's vendors from VendorService, filters them locally by search text
 * and, for directory managers, allows adding vendors and deleting several at once. loadVendors
 * keeps the full reply in vendors, and applyFilter copies the matching subset into
 * VendorListAdapter2, so search edits never hit the network. A delete sends one ApiTask per
 * selected vendor and counts outstanding replies in pendingDeletes. The reply that brings the
 * count to zero dismisses the host's progress and either shows an error or reloads. Setup runs
 * across onAttach (host), onCreate (id, counter, list), onCreateView (views) and onActivityCreated
 * (adapter, permissions, listeners, first load); a broadcast with code 19 also reloads.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.User;
import com.branenex.model.Vendor;

import app.api.ApiCallback;
import app.api.VendorService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

public class SocietyVendorDirectoryFragment extends BaseFragment implements UserCallback {
    private View emptyView;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private SocietyVendorHost listener;
    private VendorListAdapter2 adapter;
    private FloatingActionButton addVendorButton;
    /**
     * Number of delete replies still outstanding; while it is non-zero a new delete batch is
     * ignored.
     */
    private AtomicInteger pendingDeletes;
    private long societyId;
    private boolean canManage;
    /**
     * Full unfiltered list from the last load; created empty in onCreate so a filter before the
     * first reply still works.
     */
    private List<Vendor> vendors;
    private SearchView searchView;
    private String searchQuery = "";

    /**
     * Host activity contract; onAttach rejects any context that does not implement it.
     */
    public interface SocietyVendorHost {
        void showError(String errorMsg);
        void dismiss();
        void showProgress(String message);
        void dialPhone(String phone);
        void sendEmail(String email);
        void clearList();
    }

    /**
     * Loads vendors for this society from the server.
     * On success, displays vendors and handles empty state.
     * Uses current search query to filter vendors after loading.
     */
    private void loadVendors() {
        // Building ApiCallback with the call is what runs the request; the empty view is attached
        // only on success, so nothing shows as empty before data arrives.
        Call<List<Vendor>> response = getClientHolder().retrofit.create(VendorService.class).getVendors(societyId);
        new ApiCallback<List<Vendor>>(response, getClientHolder(), null) {
            @Override
            public void onSuccess(List<Vendor> vendors) {
                listView.setEmptyView(emptyView);
                // The qualified name is needed because the parameter vendors shadows the field.
                SocietyVendorDirectoryFragment.this.vendors = vendors;
                applyFilter();
            }
        };
    }

    /**
     * Filters vendors based on current searchQuery and updates the list.
     * If searchQuery is empty, shows all vendors; otherwise, filters by name or description.
     * Updates adapter and refreshes UI.
     */
    private void applyFilter() {
        // With an empty query the full list is passed as is; setVendors copies it into the
        // adapter's own list, so the field is never altered. Example: query "Plu" lowercases to
        // "plu" and matches the name "Plumber"; a null description is skipped, while name must be
        // non-null.
        List<Vendor> filteredList;
        if (searchQuery.isEmpty()) {
            filteredList = vendors;
        } else {
            String lowerCaseQuery = searchQuery.toLowerCase();
            filteredList = new ArrayList<>();
            for (Vendor v : vendors) {
                if (v.name.toLowerCase().contains(lowerCaseQuery) || (v.description != null && v.description.toLowerCase().contains(lowerCaseQuery))) {
                    filteredList.add(v);
                }
            }
        }
        // Stops the spinner that onCreateView and pull-to-refresh turn on.
        swipeRefresh.setRefreshing(false);
        adapter.setVendors(filteredList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the SocietyVendorActivity to add a new vendor.
     * Passes the current society ID to the activity.
     * Called when the add vendor FAB is clicked.
     */
    private void openAddVendor(View view) {
        Intent intent = new Intent(getActivity(), SocietyVendorActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    /**
     * Opens the SocietyVendorActivity to view or edit vendor details.
     * Passes societyId, vendorId, and canManage permission.
     * Called when a vendor item is clicked in the list.
     */
    private void openVendorDetail(AdapterView parent, View view, int position, long id) {
        Vendor vendor = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), SocietyVendorActivity.class);
        intent.putExtra("societyId", societyId);
        intent.putExtra("vendorId", vendor.id);
        // Edit rights on the detail screen follow the same directory permission as this list.
        intent.putExtra("canSave", canManage);
        startActivity(intent);
    }

    /**
     * Positions refer to the filtered list held by the adapter; looping only up to getCount()
     * skips the footer row. Example: positions 0 and 2 checked among 3 rows select those two
     * vendors.
     */
    private void removeVendors(SparseBooleanArray checkedItems) {
        List<Vendor> selected = new ArrayList<>();
        int len = adapter.getCount();
        for (int i = 0; i < len; i++) {
            if (checkedItems.get(i)) {
                selected.add(adapter.getItem(i));
            }
        }
        deleteVendors(selected);
    }

    public static SocietyVendorDirectoryFragment newInstance(long societyId) {
        SocietyVendorDirectoryFragment fragment = new SocietyVendorDirectoryFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("societyId", societyId);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void confirmRemoveSelected() {
        // Cloned because mode.finish() runs right after this call and clears the list's checked
        // positions before the dialog is answered.
        final SparseBooleanArray checkedItems = listView.getCheckedItemPositions().clone();
        DialogUtils.showMessageDialog(requireContext(), getString(R.string.remove_vendors), getString(R.string.are_you_sure),
                true, new DialogUtils.MessageListener() {
                    @Override
                    public void onAcknowledged() {
                        removeVendors(checkedItems);
                    }
                });
    }

    /**
     * Example: 3 selected vendors set the counter to 3; the first two replies bring it to 2 and 1
     * and return, and only the third, reaching 0, acts.
     */
    private void deleteVendors(List<Vendor> selected) {
        if (pendingDeletes.get() != 0) {
            return;
        }
        // The host's list is cleared before any request is sent.
        listener.clearList();
        pendingDeletes.set(selected.size());
        listener.showProgress(getString(R.string.please_wait));
        for (Vendor vendor : selected) {
            String relativeUrl = "rest/societies/" + societyId + "/vendors/" + vendor.id;
            new ApiTask(relativeUrl, getClientHolder(), null) {
                @Override
                protected void onError(int errorCode, String errorMsg) {
                    // The counter is decremented before the isDetached() check, so a batch that finishes
                    // after isDetached() returns true still clears the pending state.
                    int wc = pendingDeletes.decrementAndGet();
                    if (SocietyVendorDirectoryFragment.this.isDetached()) {
                        return;
                    }
                    if (wc > 0) {
                        return;
                    }
                    // Only the reply that ends the batch acts, so an error is shown only when that
                    // last reply failed, and no reload follows it.
                    listener.showError(errorMsg);
                    listener.dismiss();
                }

                @Override
                protected void onSuccess() {
                    int wc = pendingDeletes.decrementAndGet();
                    if (SocietyVendorDirectoryFragment.this.isDetached()) {
                        return;
                    }
                    if (wc > 0) {
                        return;
                    }
                    listener.dismiss();
                    // refresh list
                    loadVendors();
                }
            };
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // activity got destroyed
        if (getActivity() == null) {
            return;
        }
        // runOnUiThread runs loadVendors at once on the main thread or posts it there, since
        // loadVendors and its callbacks touch views.
        if (code == 19) {
            getActivity().runOnUiThread(() -> loadVendors());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The adapter is set before the getActivity() null check, so the list always has an adapter even
        // when setup stops early.
        adapter = new VendorListAdapter2(getActivity(), this);
        listView.setAdapter(adapter);
        // activity got destroyed
        if (getActivity() == null) {
            return;
        }
        // Without this permission the list keeps CHOICE_MODE_NONE from onCreateView, so
        // multi-select and the add button never appear.
        canManage = SessionHelper.getPermissions(requireContext(), societyId).permissions.canManageDirectory();
        if (canManage) {
            addVendorButton.show();
            View view = getActivity().getLayoutInflater().inflate(R.layout.empty_footer, listView, false);
            // Passing false for isSelectable keeps the footer row from being clicked or checked.
            listView.addFooterView(view, null, false);
            addVendorButton.setOnClickListener(v -> openAddVendor(v));
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        }
        listView.setMultiChoiceModeListener(new MultiChoiceCounterListener() {

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    confirmRemoveSelected();
                    // The confirmation dialog shows after the action mode is closed; the cloned
                    // positions keep the selection for it.
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater()
                        .inflate(R.menu.menu_society_members_multiselect, menu);
                return true;
            }
        });

        // The search box stays expanded without a submit button; each text change re-filters at
        // once.
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is stored so reloads through loadVendors apply the same filter.
                searchQuery = newText;
                applyFilter();
                return false;
            }
        });
        // Row clicks open the detail screen for the vendor at that filtered position.
        listView.setOnItemClickListener((parent, view, position, id) -> openVendorDetail(parent, view, position, id));
        // load data from server for the first time
        loadVendors();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement SocietyVendorHost fails at attach with a
        // RuntimeException.
        if (context instanceof SocietyVendorHost) {
            listener = (SocietyVendorHost) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle arguments = getArguments();
        // Without arguments societyId stays 0.
        if (arguments != null) {
            societyId = arguments.getLong("societyId");
        }
        // The counter and list are created here, before onActivityCreated triggers the first load
        // or any delete.
        pendingDeletes = new AtomicInteger();
        vendors = new ArrayList<>();
        searchQuery = "";
    }

    /**
     * VendorListAdapter2 calls only onCallRequested and onEmailRequested, so this user-based
     * variant has no work here.
     */
    @Override
    public void onCallUserRequested(User user) {

    }

    @Override
    public void onCallRequested(String phone) {
        // The formatted number from the adapter is handed to the host to dial.
        listener.dialPhone(phone);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_society_vendor_directory, container, false);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        // Pull-to-refresh reloads from the server; applyFilter later stops the spinner.
        swipeRefresh.setOnRefreshListener(() -> loadVendors());
        // The spinner is on from the start and stays on until the first load finishes.
        swipeRefresh.setRefreshing(true);
        listView = view.findViewById(R.id.directory_list);
        // The default is no selection; onActivityCreated switches to modal multi-choice for
        // managers only.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        emptyView = view.findViewById(android.R.id.empty);
        addVendorButton = view.findViewById(R.id.fabAdd);
        searchView = view.findViewById(R.id.searchView);
        return view;
    }

    @Override
    public void onEmailRequested(String email) {
        listener.sendEmail(email);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // listener is null after detach; a delete reply that arrives then and passes the isDetached()
        // check would throw.
        listener = null;
    }
}

/*
 * Lists a society's facilities, opens a facility's detail screen on tap, and offers an add button
 * to users allowed to manage facilities. The society id comes from the arguments set in
 * newInstance and is read in onCreate. onCreateView builds the list, adapter, progress and error
 * views, then starts the first load. Each load shows the progress view and fetches the list
 * through the facility API, then either fills the adapter or shows the error. A broadcast with
 * request code 75 triggers a reload on the UI thread.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.PermissionDetails;
import com.branenex.model.SocietyFacility;

import app.api.ApiCallback;
import app.api.FacilityApi;

import java.util.List;

import retrofit2.Call;

public class SocietyFacilitiesFragment extends BaseFragment {
    private long societyId;
    private FacilityListAdapter facilityAdapter;
    private View progressView;
    private ListView facilitiesList;
    private ErrorHandler errorPresenter;
    private View emptyView;

    /**
     * Needs the views from onCreateView, because both callbacks touch the adapter, the list and
     * the progress view.
     */
    private void loadFacilities() {
        progressView.setVisibility(View.VISIBLE);
        Call<List<SocietyFacility>> call = getClientHolder().loadingDialog.createService(
            FacilityApi.class).listFacilities(societyId);
        // Constructed and not kept. No loading indicator is passed, so progressView is the only
        // busy sign.
        new ApiCallback<List<SocietyFacility>>(call, getClientHolder(), null) {
            @Override
            public void onSuccess(List<SocietyFacility> result) {
                facilityAdapter.setFacilities(result);
                // Set only after a result arrives, so the empty view does not show while the first
                // load is running.
                facilitiesList.setEmptyView(emptyView);
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onError(int code, String message) {
                progressView.setVisibility(View.GONE);
                errorPresenter.showError(message);
            }
        };
    }

    private void onFacilityItemClick(AdapterView parent, View view, int position, long id) {
        // The adapter's items are cast to FacilityItem; the facility id and the society id go to
        // the detail screen as extras.
        FacilityListAdapter.FacilityItem item = (FacilityListAdapter.FacilityItem)
            facilityAdapter.getItem(position);
        SocietyFacility facility = item.facility;
        Intent viewIntent = new Intent(getActivity(), ViewFacilityActivity.class);
        viewIntent.putExtra("societyId", societyId);
        viewIntent.putExtra("facilityId", facility.id);
        startActivity(viewIntent);
    }

    private void onAddFacilityClick(View view) {
        Intent addIntent = new Intent(getActivity(), AddFacilityActivity.class);
        addIntent.putExtra("societyId", societyId);
        startActivity(addIntent);
    }

    private void reloadFacilities() {
        loadFacilities();
    }

    public static SocietyFacilitiesFragment newInstance(long societyId) {
        SocietyFacilitiesFragment fragment = new SocietyFacilitiesFragment();
        Bundle args = new Bundle();
        args.putLong("societyId", societyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int requestCode) {
        // getActivity can return null after detach, and the check skips the reload then.
        // runOnUiThread moves the reload onto the main thread, which its view updates require.
        if(requestCode == 75 && getActivity() != null)
            getActivity().runOnUiThread(this::reloadFacilities);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        societyId = getArguments().getLong("societyId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        facilityAdapter = new FacilityListAdapter(getActivity(), societyId);
        View layout = inflater.inflate(R.layout.fragment_society_facility, container, false);
        facilitiesList = (ListView)layout.findViewById(R.id.society_facility_list);
        facilitiesList.setAdapter(facilityAdapter);
        progressView = layout.findViewById(android.R.id.progress);
        emptyView = layout.findViewById(R.id.empty);
        errorPresenter = new ErrorHandler(facilitiesList);
        facilitiesList.setOnItemClickListener(this::onFacilityItemClick);

        FloatingActionButton fab = (FloatingActionButton) layout.findViewById(R.id.fabAdd);
        // Hidden first and shown only when the stored permissions for this society allow managing
        // facilities. The click handler is set either way.
        fab.hide();
        PermissionDetails permissions = SessionHelper.getPermissions(requireContext(), societyId);
        if(permissions.permissions.canManageFacilities())
            fab.show();
        fab.setOnClickListener(this::onAddFacilityClick);
        loadFacilities();
        return layout;
    }
}

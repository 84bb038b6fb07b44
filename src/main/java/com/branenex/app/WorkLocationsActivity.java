/*
 * Lists a society's work locations and opens the edit screen for a new location or a tapped one.
 * loadLocations fetches the list on creation and again whenever the code-92 broadcast arrives,
 * replacing the adapter's items and redrawing. Each opened screen gets the society id, and a
 * tapped row also passes its location id.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.WorkLocation;

import app.api.ApiCallback;
import app.api.SocietyApi;
import retrofit2.Call;

import java.util.List;

public class WorkLocationsActivity extends BaseActivity {
    private ListView listView;
    private WorkLocationAdapter adapter;
    private View emptyView;
    private long societyId;
    private ErrorHandler errorDisplay;

    /**
     * The empty view is attached only after a successful load, so the empty message does not show
     * while the first request is pending. An error only shows its message and keeps the current
     * rows.
     */
    private void loadLocations() {
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<List<WorkLocation>> call = api.listLocations(societyId);
        new ApiCallback<List<WorkLocation>>(call, initState(), this) {
            @Override
            public void onError(int code, String message) {
                errorDisplay.showError(message);
            }

            @Override
            public void onSuccess(List<WorkLocation> locations) {
                listView.setEmptyView(emptyView);
                adapter.setSourceItems(locations);
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * No locationId extra is sent, so the edit screen treats this as a new location.
     */
    private void onAddClicked(View v) {
        Intent intent = new Intent(this, WorkLocationActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    private void onLocationClicked(AdapterView<?> parent, View view,
                                       int position, long id) {
        Intent intent = new Intent(this, WorkLocationActivity.class);
        intent.putExtra("societyId", societyId);
        // The row's WorkLocation id becomes locationId, which makes the edit screen load that
        // location.
        intent.putExtra("locationId", ((WorkLocation) adapter.getItem(position)).id);
        startActivity(intent);
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int code) {
        // 92 is sent after a work location was saved
        if (code == 92) {
            loadLocations();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_locations);
        setSupportActionBar(findViewById(R.id.toolbar));

        Intent data = getIntent();
        societyId = data.getLongExtra("societyId", 0);

        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);
        adapter = new WorkLocationAdapter(this);
        listView.setAdapter(adapter);

        errorDisplay = new ErrorHandler(listView);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);
        fab.setOnClickListener(this::onAddClicked);

        listView.setOnItemClickListener(this::onLocationClicked);

        loadLocations();

    }
}

/*
 * Lists a society's service connections and opens ServiceConnectionActivity to add or edit one.
 * The society id comes from the launching intent and is passed to every editor it starts. The list
 * loads once in onCreate, then reloads whenever a broadcast with code 85 or 86 arrives.
 * ServiceConnectionActivity sends those codes after a successful add or update.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.api.ApiCallback;
import app.api.SocietyApi;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.ServiceConnection;

import java.util.List;

import retrofit2.Call;

public class ServiceConnectionsActivity extends BaseActivity {

    private ServiceConnectionAdapter adapter;
    private ListView listView;
    private View emptyView;
    private ErrorHandler errorHandler;
    private long societyId;

    /**
     * Each call starts a new request. The empty view is attached only on success, so it stays
     * hidden during the first load.
     */
    private void loadConnections() {
        SocietyApi api = initState().retrofit.create(SocietyApi.class);
        Call<List<ServiceConnection>> listCall = api.listConnections(societyId);
        new ApiCallback<List<ServiceConnection>>(listCall, initState(), this) {
            @Override
            public void onError(int errorCode, String message) {
                errorHandler.showError(message);
            }

            @Override
            public void onSuccess(List<ServiceConnection> cons) {
                listView.setEmptyView(emptyView);
                adapter.setSourceItems(cons);
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Override
    protected void onBroadcastReceived(Intent intent, int broadcastCode) {
        switch (broadcastCode) {
            case 85:
            case 86:
                loadConnections();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_connections);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0L);

        listView = findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);
        listView.setAdapter(adapter = new ServiceConnectionAdapter(this));

        errorHandler = new ErrorHandler(this);

        FloatingActionButton fabButton = findViewById(R.id.fabAdd);
        // The add button opens the editor without a connectionId, which makes it create a new
        // connection.
        fabButton.setOnClickListener(this::openAddConnection);

        listView.setOnItemClickListener(this::openConnection);

        loadConnections();
    }

    private void openAddConnection(View view) {
        Intent intent = new Intent(this, ServiceConnectionActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    /**
     * Passes only the id, so the editor fetches the connection from the server again instead of
     * receiving this list item.
     */
    private void openConnection(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ServiceConnectionActivity.class);
        intent.putExtra("societyId", societyId);
        ServiceConnection connection = (ServiceConnection) adapter.getItem(position);
        intent.putExtra("connectionId", connection.id);
        startActivity(intent);
    }
}

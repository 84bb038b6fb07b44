/*
 * Lists a society's API keys and opens ApiKeyActivity to view or create one. onCreate reads the
 * society ID, attaches an ApiKeyAdapter and loads the keys. Tapping a row passes that key's ID to
 * the editor, while the add button passes only the society ID, so the editor starts a new key. The
 * list reloads whenever a broadcast with code 74 arrives, which ApiKeyActivity sends after a save
 * or a delete.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.branenex.model.SocietyApiKey;

import app.api.ApiCallback;
import app.api.SocietyApi;

import java.util.List;

public class ApiKeysActivity extends BaseActivity {
    private ListView listView;

    private ApiKeyAdapter keyAdapter;
    private View emptyView;

    private long societyId;

    private ErrorHandler errorHandler;

    @Override
    protected void onCreate(Bundle savedInstanteState) {
        super.onCreate(savedInstanteState);
        setContentView(R.layout.activity_api_keys);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Intent intent = getIntent();
        societyId = intent.getLongExtra("societyId", 0);

        listView = (ListView) findViewById(android.R.id.list);
        emptyView = findViewById(android.R.id.empty);

        keyAdapter = new ApiKeyAdapter(this);
        listView.setAdapter(keyAdapter);

        // Errors are shown against the list view.
        errorHandler = new ErrorHandler(listView);

        FloatingActionButton addButton = (FloatingActionButton) this.findViewById(R.id.fabAdd);
        addButton.setOnClickListener(view -> openNewApiKey(view));

        listView.setOnItemClickListener((adapterView, view, i, l) -> openApiKey(adapterView, view, i, l));

        loadApiKeys();
    }

    private void openNewApiKey(final View view){
        final Intent intent = new Intent(this, ApiKeyActivity.class);
        intent.putExtra("societyId", societyId);
        startActivity(intent);
    }

    private void openApiKey(final AdapterView adapterView, final View view, final int i, final long l) {
        final Intent intent = new Intent(this, ApiKeyActivity.class);
        intent.putExtra("societyId", societyId);
        // Only the key's ID is passed on, and ApiKeyActivity fetches the key again using that ID.
        final SocietyApiKey keyData = (SocietyApiKey)keyAdapter.getItem(i);
        intent.putExtra("apiKeyId", keyData.id);
        startActivity(intent);
    }

    private void loadApiKeys() {
        retrofit2.Call<List<SocietyApiKey>> call = initState().retrofit.create(SocietyApi.class).listApiKeys(societyId);
        new ApiCallback<List<SocietyApiKey>>(call, initState(), this) {

            @Override
            public void onSuccess(List<SocietyApiKey> keys) {
                // The empty view is attached only after a successful load, so an empty state is
                // not shown before the data arrives.
                listView.setEmptyView(emptyView);
                keyAdapter.setSourceItems(keys);
                keyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }
        };
    }

    @Override
    protected void onBroadcastReceived(final Intent intent, final int code) {
        // Code 74 is the one that ApiKeyActivity broadcasts after a save or a delete.
        if (code == 74) {
            loadApiKeys();
        }
    }
}

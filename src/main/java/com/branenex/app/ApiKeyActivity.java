/*
 * Edits one society API key: its purpose text and a set of permission flags, each shown as a
 * checkbox. onCreate reads the key and society IDs from the intent, binds the views and calls
 * loadApiKey. loadApiKey either builds a blank key or fetches the existing one, and showApiKey
 * then copies the model into the views. Saving writes the views back into the same apiKey object
 * and sends a create or an update request depending on apiKeyId. A successful save or delete
 * broadcasts code 74, which ApiKeysActivity listens for to refresh its list. The copy and share
 * actions use the string "S", then the society ID, a dash and the key text.
 */
package com.branenex.app;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branenex.model.SocietyApiKey;

import app.api.ApiCallback;
import app.api.SocietyApi;

import retrofit2.Call;

public class ApiKeyActivity extends BaseActivity {
    private CheckBox viewAccountsBox;
    private CheckBox manageAccountsBox;
    private CheckBox manageInventoryBox;
    private CheckBox viewDirectoryBox;
    private CheckBox manageDirectoryBox;
    private CheckBox viewNoticesBox;
    private CheckBox manageNoticesBox;
    private CheckBox viewHelpDeskBox;
    private CheckBox manageHelpDeskBox;
    private CheckBox viewDocumentsBox;
    private CheckBox manageDocumentsBox;
    private CheckBox viewFacilitiesBox;
    private CheckBox manageFacilitiesBox;
    private CheckBox viewVehiclesBox;
    private CheckBox manageVehiclesBox;
    private CheckBox editSocietyBox;
    private CheckBox manageStaffBox;
    private CheckBox markAttendanceBox;
    private CheckBox manageSmsBox;
    private CheckBox manageFlatsBox;
    private CheckBox manageBlocksBox;
    private CheckBox manageVisitorsBox;
    private CheckBox viewChatBox;
    private CheckBox viewMeetingsBox;
    private CheckBox viewPollsBox;

    /**
     * Zero or less means the key is new. It takes the server's ID after the first successful save,
     * so later saves from this screen update that key instead of creating another one.
     */
    private long apiKeyId;
    private long societyId;

    private TextView keyLabel;
    private EditText purposeField;
    private View shareView;

    /**
     * The model that is both displayed and edited; it stays null while an existing key is still
     * loading, or if loading fails.
     */
    private SocietyApiKey apiKey;

    private ErrorHandler errorHandler;
    private View copyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_key);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Intent intent = getIntent();
        // A missing extra defaults to 0, which loadApiKey treats as a new key.
        apiKeyId = intent.getLongExtra("apiKeyId", 0);
        societyId = intent.getLongExtra("societyId", 0);

        keyLabel = (TextView)findViewById(android.R.id.text1);
        purposeField = (EditText)findViewById(android.R.id.text2);

        viewAccountsBox = (CheckBox) findViewById(R.id.viewAccounts);
        manageAccountsBox = (CheckBox) findViewById(R.id.manageAccounts);
        manageInventoryBox = (CheckBox) findViewById(R.id.manageInventory);
        viewDirectoryBox = (CheckBox) findViewById(R.id.viewDirectory);
        manageDirectoryBox = (CheckBox) findViewById(R.id.manageDirectory);
        viewNoticesBox = (CheckBox) findViewById(R.id.viewNotices);
        manageNoticesBox = (CheckBox) findViewById(R.id.manageNotices);
        viewHelpDeskBox = (CheckBox) findViewById(R.id.viewHelpDesk);
        manageHelpDeskBox = (CheckBox) findViewById(R.id.manageHelpDesk);

        viewDocumentsBox = (CheckBox) findViewById(R.id.viewDocuments);
        manageDocumentsBox = (CheckBox) findViewById(R.id.manageDocuments);
        viewFacilitiesBox = (CheckBox) findViewById(R.id.viewFacilities);
        manageFacilitiesBox = (CheckBox) findViewById(R.id.manageFacilities);
        viewVehiclesBox = (CheckBox) findViewById(R.id.viewVehicles);
        manageVehiclesBox = (CheckBox) findViewById(R.id.manageVehicles);
        editSocietyBox = (CheckBox) findViewById(R.id.editSociety);
        manageStaffBox = (CheckBox) findViewById(R.id.manageStaff);
        markAttendanceBox = (CheckBox) findViewById(R.id.markAttendance);
        manageSmsBox = (CheckBox) findViewById(R.id.manageSMS);
        manageFlatsBox = (CheckBox) findViewById(R.id.manageFlats);
        manageBlocksBox = (CheckBox) findViewById(R.id.manageBlocks);
        manageVisitorsBox = (CheckBox) findViewById(R.id.manageVisitors);
        viewChatBox = (CheckBox) findViewById(R.id.viewChat);
        viewMeetingsBox = (CheckBox) findViewById(R.id.viewMeetings);
        viewPollsBox = (CheckBox) findViewById(R.id.viewPolls);

        shareView = findViewById(android.R.id.icon);
        copyView = findViewById(android.R.id.icon1);

        errorHandler = new ErrorHandler(this);

        copyView.setOnClickListener(view -> copyApiKey(view));
        shareView.setOnClickListener(view -> shareApiKey(view));

        // Called last because showApiKey writes into the views bound above.
        loadApiKey();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_api_key, menu);
        // Delete is offered only when the screen was opened with an existing key ID.
        if (apiKeyId > 0) {
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            deleteItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // An empty purpose shows an inline error and keeps focus on the field, and no request
            // is sent.
            String purpose = purposeField.getText().toString().trim();
            if (purpose.isEmpty()) {
                purposeField.setError(getString(R.string.error_field_required));
                purposeField.requestFocus();
                return true;
            }
            // apiKey is null until loadApiKey's request succeeds for an existing key. Saving
            // before then does nothing.
            if (apiKey == null) {
                return true;
            }
            // Every checkbox is written back, so the request carries the full permission set
            // rather than only the changed flags.
            apiKey.purpose = purpose;
            apiKey.viewAccounts = viewAccountsBox.isChecked();
            apiKey.manageAccounts = manageAccountsBox.isChecked();
            apiKey.manageInventory = manageInventoryBox.isChecked();
            apiKey.viewDirectory = viewDirectoryBox.isChecked();
            apiKey.manageDirectory = manageDirectoryBox.isChecked();
            apiKey.viewNotices = viewNoticesBox.isChecked();
            apiKey.manageNotices = manageNoticesBox.isChecked();
            apiKey.viewHelpDesk = viewHelpDeskBox.isChecked();
            apiKey.manageHelpDesk = manageHelpDeskBox.isChecked();
            apiKey.viewDocuments = viewDocumentsBox.isChecked();
            apiKey.manageDocuments = manageDocumentsBox.isChecked();
            apiKey.viewFacilities = viewFacilitiesBox.isChecked();
            apiKey.manageFacilities = manageFacilitiesBox.isChecked();
            apiKey.viewVehicles = viewVehiclesBox.isChecked();
            apiKey.manageVehicles = manageVehiclesBox.isChecked();
            apiKey.editSociety = editSocietyBox.isChecked();
            apiKey.manageStaff = manageStaffBox.isChecked();
            apiKey.markStaffAttendance = markAttendanceBox.isChecked();
            apiKey.manageSMS = manageSmsBox.isChecked();
            apiKey.manageFlats = manageFlatsBox.isChecked();
            apiKey.manageBlocks = manageBlocksBox.isChecked();
            apiKey.manageVisitors = manageVisitorsBox.isChecked();
            apiKey.viewChat = viewChatBox.isChecked();
            apiKey.viewMeetings = viewMeetingsBox.isChecked();
            apiKey.viewPolls = viewPollsBox.isChecked();
            SocietyApi api = initState().retrofit.create(SocietyApi.class);
            Call<SocietyApiKey> call;
            // apiKeyId picks the call: a new key is created, and an existing one is updated under
            // the same society ID.
            if (apiKeyId <= 0) {
                call = api.createApiKey(societyId, apiKey);
            } else {
                call = api.updateApiKey(societyId, apiKey);
            }
            new ApiCallback<SocietyApiKey>(call, initState(), this) {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    errorHandler.showError(errorMessage);
                }

                @Override
                public void onSuccess(SocietyApiKey data) {
                    // Keeping the returned ID and object makes the next save an update. showApiKey
                    // then reveals the key text the server returned, once it is non-empty.
                    apiKeyId = data.id;
                    apiKey = data;
                    showApiKey();

                    // Code 74 is the value that ApiKeysActivity.onBroadcastReceived reacts to by
                    // reloading its list.
                    final Intent intent = new Intent("action");
                    intent.putExtra("code", 74);
                    LocalBroadcastManager.getInstance(ApiKeyActivity.this).sendBroadcast(intent);

                    Toast.makeText(ApiKeyActivity.this, "Api Key Details Saved", Toast.LENGTH_SHORT).show();
               }
            };
            return true;
        }

        if (id == R.id.action_delete) {
            // deleteApiKey runs only through the dialog's callback, after the user confirms.
            DialogUtils.showMessageDialog(this, "Delete Key?", getString(R.string.are_you_sure), true, () -> deleteApiKey());
            return true;
        }

        // Any other menu item is also reported as handled.
        return true;
    }

    private void loadApiKey() {
        // A new key gets empty purpose and key strings, so showApiKey can read them without
        // meeting null. The empty key text keeps the key label and the copy and share views
        // untouched until a save returns a real key.
        if (apiKeyId <= 0) {
            apiKey = new SocietyApiKey();
            apiKey.societyId = societyId;
            apiKey.purpose = "";
            apiKey.apiKey = "";
            showApiKey();
            return;
        }
        // If this request fails, apiKey stays null, and a later save returns without sending
        // anything.
        retrofit2.Call<SocietyApiKey> apiCall = initState().retrofit.create(SocietyApi.class).getApiKey(societyId, apiKeyId);
        new ApiCallback<SocietyApiKey>(apiCall, initState(), this) {
            @Override
            public void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }

            @Override
            public void onSuccess(SocietyApiKey data) {
                apiKey = data;
                showApiKey();
            }
        };
    }

    /**
     * Copies the same string that the label shows; for example, society 12 and key "abc" give
     * "S12-abc". A missing clipboard service is reported as an error instead of being used.
     */
    private  void copyApiKey(View v) {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            errorHandler.showError("Cannot copy to clipboard");
            return;
        }

        ClipData clip = ClipData.newPlainText("Branenex API Key", "S" + apiKey.societyId + "-" + apiKey.apiKey);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Api Key Copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the key string as plain text through a chooser. The inner send intent carries
     * FLAG_ACTIVITY_NO_HISTORY, so the chosen target is not kept in the history stack once the
     * user leaves it.
     */
    private void shareApiKey(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);


        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "S" + apiKey.societyId + "-" + apiKey.apiKey);
        Intent shareIntent = Intent.createChooser(sendIntent, "Share API Key");
        try {
            getActivity().startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {

        }
    }

    private  void deleteApiKey() {
        // The route is built from both IDs; for example, society 12 and key 5 give
        // "rest/societies/12/apiKeys/5".
        final String route = "rest/societies/" + societyId + "/apiKeys/" +  apiKeyId;
        new ApiTask(route, initState(), this) {
            @Override
            protected void onError(int errorCode, String errorMessage) {
                errorHandler.showError(errorMessage);
            }

            @Override
            protected void onSuccess() {
                final Intent intent = new Intent("action");
                intent.putExtra("code", 74);
                LocalBroadcastManager.getInstance(ApiKeyActivity.this).sendBroadcast(intent);

                Toast.makeText(ApiKeyActivity.this, "Api Key Deleted", Toast.LENGTH_SHORT).show();
                // The broadcast goes out before finish, so the list screen reloads while this
                // screen closes.
                finish();
            }
        };
    }

    /**
     * Requires apiKey and its apiKey string to be non-null. The key line and the copy and share
     * views are made visible once the key text is non-empty, and nothing here hides them again.
     */
    private void showApiKey() {
        if (!apiKey.apiKey.isEmpty()) {
            keyLabel.setText("Api Key: S" + apiKey.societyId + "-" + apiKey.apiKey);
            keyLabel.setVisibility(View.VISIBLE);
            shareView.setVisibility(View.VISIBLE);
            copyView.setVisibility(View.VISIBLE);
        }
        purposeField.setText(apiKey.purpose);
        viewAccountsBox.setChecked(apiKey.viewAccounts);
        manageAccountsBox.setChecked(apiKey.manageAccounts);
        manageInventoryBox.setChecked(apiKey.manageInventory);
        viewDirectoryBox.setChecked(apiKey.viewDirectory);
        manageDirectoryBox.setChecked(apiKey.manageDirectory);
        viewNoticesBox.setChecked(apiKey.viewNotices);
        manageNoticesBox.setChecked(apiKey.manageNotices);
        viewHelpDeskBox.setChecked(apiKey.viewHelpDesk);
        manageHelpDeskBox.setChecked(apiKey.manageHelpDesk);
        viewDocumentsBox.setChecked(apiKey.viewDocuments);
        manageDocumentsBox.setChecked(apiKey.manageDocuments);
        viewFacilitiesBox.setChecked(apiKey.viewFacilities);
        manageFacilitiesBox.setChecked(apiKey.manageFacilities);
        viewVehiclesBox.setChecked(apiKey.viewVehicles);
        manageVehiclesBox.setChecked(apiKey.manageVehicles);
        editSocietyBox.setChecked(apiKey.editSociety);
        manageStaffBox.setChecked(apiKey.manageStaff);
        markAttendanceBox.setChecked(apiKey.markStaffAttendance);
        manageSmsBox.setChecked(apiKey.manageSMS);
        manageFlatsBox.setChecked(apiKey.manageFlats);
        manageBlocksBox.setChecked(apiKey.manageBlocks);
        manageVisitorsBox.setChecked(apiKey.manageVisitors);
        viewChatBox.setChecked(apiKey.viewChat);
        viewMeetingsBox.setChecked(apiKey.viewMeetings);
        viewPollsBox.setChecked(apiKey.viewPolls);
    }
}

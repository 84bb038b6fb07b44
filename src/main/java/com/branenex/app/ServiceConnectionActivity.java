/*
 * Edits one service connection for a society. It either loads an existing connection by id or
 * prepares a new one with preset values, and shows it in five input fields. On the save button it
 * reads the fields back, validates them and sends an add or update request. The connection field
 * is the state shared by the load callback, fillFields and onClick. A successful save broadcasts
 * the returned connection locally with code 85 for a new one or 86 for an existing one, then
 * closes the screen. A menu action, shown only for an existing connection, asks for confirmation
 * and a start date before requesting a reset.
 */
package com.branenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiCallback;
import app.api.Callback;
import app.api.SocietyApi;
import app.api.UrlService;

import com.branenex.model.ResourceState;
import com.branenex.model.ServiceConnection;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

import retrofit2.Call;

public class ServiceConnectionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate either builds a new instance or the load request succeeds, and onClick
     * returns early while it is null.
     */
    private ServiceConnection connection;
    /**
     * Zero when the intent has no connectionId extra, which selects the create path in onCreate
     * and hides the edit menu item.
     */
    private long connectionId;
    private long societyId;
    private EditText nameInput;
    private EditText dataPullUrlInput;
    private EditText accessTokenInput;
    private EditText syncAfterInput;
    private EditText monthDayInput;
    private ErrorHandler errorHandler;

    /**
     * Requires connection to be non-null. The numeric fields are written with String.valueOf, so
     * they show no grouping separators, though onClick reads them back with the locale's
     * NumberFormat.
     */
    private void fillFields() {
        nameInput.setText(connection.name);
        dataPullUrlInput.setText(connection.dataPullUrl);
        accessTokenInput.setText(connection.accessToken);
        syncAfterInput.setText(String.valueOf(connection.syncAfter));
        monthDayInput.setText(String.valueOf(connection.monthDay));
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == android.R.id.button1) {
            if (connection == null) {
                return;
            }
            // The text values are copied into the connection before validation, so a failed check
            // still leaves the edited text on the object.
            connection.name = nameInput.getText().toString();
            connection.dataPullUrl = dataPullUrlInput.getText().toString();
            connection.accessToken = accessTokenInput.getText().toString();

            // Checks run in field order, and any AppException from them ends the click without
            // sending a request.
            try {
                InputValidator.requireNotEmpty(connection.name, nameInput, getString(R.string.error_field_required));
                InputValidator.requireNotEmpty(connection.dataPullUrl, dataPullUrlInput, getString(R.string.error_field_required));
                InputValidator.requireNotEmpty(connection.accessToken, accessTokenInput, getString(R.string.error_field_required));
            } catch (AppException ignored) {
                return;
            }

            // An empty field means 0. Otherwise the locale's NumberFormat parses the leading
            // number and intValue truncates it. In an English locale "3.7" gives 3, and "-5"
            // parses to -5, which is then raised to 0.
            String syncValue = syncAfterInput.getText().toString();
            if (syncValue.isEmpty()) {
                connection.syncAfter = 0;
            } else {
                try {
                    connection.syncAfter = NumberFormat.getInstance().parse(syncValue).intValue();
                    if (connection.syncAfter < 0) {
                        connection.syncAfter = 0;
                    }
                } catch (ParseException parseException) {
                    // keep the previous value
                }
            }
            // Uses the same rules as syncAfter: empty gives 0, negatives become 0, and unparseable
            // text leaves the old value.
            String monthDayValue = monthDayInput.getText().toString();
            if (monthDayValue.isEmpty()) {
                connection.monthDay = 0;
            } else {
                try {
                    connection.monthDay = NumberFormat.getInstance().parse(monthDayValue).intValue();
                    if (connection.monthDay < 0) {
                        connection.monthDay = 0;
                    }
                } catch (ParseException parseException) {
                    // keep the previous value
                }
            }

            SocietyApi api = initState().retrofit.create(SocietyApi.class);
            // A non-positive id marks a connection not yet stored on the server, so it is added;
            // any positive id is updated.
            Call<ServiceConnection> connectionCall = connection.id <= 0 ? api.addConnection(societyId, connection) : api.updateConnection(societyId, connection);
            new ApiCallback<ServiceConnection>(connectionCall, initState(), this) {
                @Override
                public void onError(int errorCode, String message) {
                    errorHandler.showError(message);
                }

                @Override
                public void onSuccess(ServiceConnection data) {
                    // The code is chosen from the local connection rather than the returned data,
                    // so it records whether this was an add or an update.
                    // ServiceConnectionsActivity reloads its list on either code.
                    Intent intent = new Intent("action");
                    intent.putExtra("connection", data);
                    if (connection.id <= 0) {
                        intent.putExtra("code", 85);
                    } else {
                        intent.putExtra("code", 86);
                    }
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    // Finishing happens only on success, so after an error the form stays open
                    // with the entered values.
                    finish();
                }
            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_connection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // Both ids fall back to 0 when the extras are missing. ServiceConnectionsActivity leaves
        // out connectionId when it opens this screen to add a connection.
        connectionId = intent.getLongExtra("connectionId", 0);
        societyId = intent.getLongExtra("societyId", 0);

        nameInput = findViewById(android.R.id.text1);
        dataPullUrlInput = findViewById(android.R.id.text2);
        accessTokenInput = findViewById(android.R.id.icon);
        syncAfterInput = findViewById(android.R.id.icon1);
        monthDayInput = findViewById(android.R.id.list);

        errorHandler = new ErrorHandler(this);
        findViewById(android.R.id.button1).setOnClickListener(this);

        // Until the load succeeds, connection is null. A save click in that window is ignored.
        if (connectionId > 0) {
            setTitle("Service Connection");
            SocietyApi api = initState().retrofit.create(SocietyApi.class);
            Call<ServiceConnection> connectionCall = api.getConnection(societyId, connectionId);
            new ApiCallback<ServiceConnection>(connectionCall, initState(), this) {
                @Override
                public void onError(int errorCode, String message) {
                    errorHandler.showError(message);
                }

                @Override
                public void onSuccess(ServiceConnection data) {
                    connection = data;
                    fillFields();
                }
            };
        } else {
            // A new connection gets a preset name and URL, an empty token and the society id. Its
            // id is not assigned here, so onClick sends it with addConnection as long as the id is
            // not positive.
            connection = new ServiceConnection();
            connection.name = "Water Meter";
            connection.dataPullUrl = "https://partnerapi.wateron.in/api/getapartment/reading";
            connection.accessToken= "";
            connection.societyId = societyId;
            fillFields();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_service_connection, menu);
        // A reset needs a stored connection, so the edit item is hidden when no connectionId was
        // passed.
        if(connectionId <= 0 ){
            MenuItem item = menu.findItem(R.id.action_edit);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            // The reset takes three steps: this confirmation, then a date picker, then a request
            // whose path carries both ids and the chosen date.
            DialogUtils.showMessageDialog(ServiceConnectionActivity.this, "Confirmation", "Resetting connection will remove current unpaid units of all the flats and fetch data again from service connection provider.\n\n Are you sure?", false,
                    new DialogUtils.MessageListener() {
                        @Override
                        public void onAcknowledged() {
                            DatePickerFragment  dialogFragment = new DatePickerFragment();
                            dialogFragment.setDateListener(new Callback<Date>() {
                                @Override
                                public void onResult(Date date) {
                                    // Uses the intent's connectionId rather than connection.id, so
                                    // the reset does not depend on the load request having
                                    // finished. Date.getTime gives epoch milliseconds for
                                    // startFrom.
                                    Call<ResourceState> call = initState().retrofit.create(UrlService.class).fetchResourceState("rest/societies/" + societyId + "/connections/"+ connectionId + "/reset?startFrom=" + date.getTime());
                                    new ApiCallback<ResourceState>(call,initState(),ServiceConnectionActivity.this) {
                                        @Override
                                        public void onError(int errorCode, String message) {
                                            errorHandler.showError(message);
                                        }
                                        @Override
                                        public void onSuccess(ResourceState stateData) {
                                            // Success only shows a toast, and the form fields are
                                            // not reloaded afterwards.
                                            Toast.makeText(ServiceConnectionActivity.this,"Reset Completed", Toast.LENGTH_SHORT).show();
                                        }
                                    };
                                }
                            });
                            dialogFragment.show(getSupportFragmentManager(), "datePicker");
                        }
                    });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}

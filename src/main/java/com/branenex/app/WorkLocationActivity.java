/*
 * Edits one work location of a society: its name, maximum distance, exit flag and map position. A
 * positive locationId from the intent loads the location from the server and enables the QR PDF
 * download and the delete menu item; otherwise a new location with default values is created
 * locally. populateFields fills the form and requests the map, and the marker is drawn once both
 * the location and the map exist. Tapping the map opens a picker whose result moves the marker.
 * Saving validates the form, adds or updates the location, broadcasts code 92 and finishes.
 */
package com.branenex.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.branenex.model.WorkLocation;

import app.api.ApiCallback;
import app.api.SocietyApi;
import retrofit2.Call;

import java.text.NumberFormat;
import java.text.ParseException;

public class WorkLocationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Zero, the intent default, means a new location; a positive id enables download, delete and
     * loading.
     */
    private long locationId;
    private long societyId;

    private EditText nameField;
    private EditText maxDistanceField;
    private SwitchCompat exitSwitch;
    private MapView mapView;
    /**
     * Null until getMapAsync delivers the map; updateMapMarker does nothing while it is null.
     */
    private GoogleMap map;

    /**
     * Null until the server answers for an existing location; save is ignored while it is null.
     */
    private WorkLocation location;
    private ErrorHandler errorDisplay;

    /**
     * Passes only the server path, built from the society and location ids. The title is the
     * location name plus "QR Code", or just "QR Code" before a location is loaded.
     */
    private void downloadQrPdf() {
        String downloadUrl = "/rest/societies/" + societyId + "/locations/" + locationId + "/print?format=pdf";
        String fileName = "Location_QR_" + locationId + ".pdf";
        DialogUtils.downloadFile(getActivity(), initState(), errorDisplay, downloadUrl, fileName,
                (location != null ? location.name + " " : "") + "QR Code");
    }

    /**
     * Downloads at once when the storage write permission is already held; otherwise the download
     * waits for the permission answer.
     */
    private void downloadQrWithPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Request code 8 is answered in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
        } else {
            downloadQrPdf();
        }
    }

    /**
     * Map callback from getMapAsync. It can draw the marker right away because populateFields set
     * location before asking for the map.
     */
    private void setMap(GoogleMap map) {
        this.map = map;
        updateMapMarker();
    }

    /**
     * The tapped point is ignored: the picker opens at the stored coordinates, with the location's
     * name as marker text when it has one.
     */
    private void openLocationPicker(LatLng v) {
        Intent i = new Intent(this, LocationPickerActivity.class);
        i.putExtra("lat", location.latitude);
        i.putExtra("lng", location.longitude);
        if (location.name != null) {
            i.putExtra("marker", location.name);
        }
        // Request code 35 is answered in onDeferredActivityResult
        startActivityForResult(i, 35);
    }

    private void populateFields() {
        nameField.setText(location.name);
        NumberFormat numberFormat = NumberFormat.getInstance();
        maxDistanceField.setText(numberFormat.format(location.maxDistance));
        exitSwitch.setChecked(location.forExit);

        // The map arrives asynchronously, so the marker is drawn in setMap rather than here.
        mapView.getMapAsync(this::setMap);
    }

    /**
     * Centers the camera on the location at zoom level 16 and registers the map click handler
     * again on each call.
     */
    private void updateMapMarker() {
        if (map == null) {
            return;
        }

        LatLng markerCord = new LatLng(location.latitude, location.longitude);
        MarkerOptions markerOp = new MarkerOptions().position(markerCord);

        if (location.name != null) {
            markerOp.title(location.name);
        }
        map.addMarker(markerOp);
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(markerCord, 16);
        map.moveCamera(camera);

        map.setOnMapClickListener(this::openLocationPicker);
    }

    @Override
    public void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker results with RESULT_OK and data are used, and missing extras read as 0. The
        // marker is redrawn only when a coordinate changed.
        if (requestCode == 35) {
            if (resultCode == RESULT_OK && data != null) {
                double lat = data.getDoubleExtra("lat", 0);
                double lng = data.getDoubleExtra("lng", 0);
                if (location.latitude != lat || location.longitude != lng) {
                    location.latitude = lat;
                    location.longitude = lng;
                    updateMapMarker();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == android.R.id.button1) {
            downloadQrWithPermission();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_work_location);
        setSupportActionBar(findViewById(R.id.toolbar));


        Intent data = getIntent();
        locationId = data.getLongExtra("locationId", 0);
        societyId = data.getLongExtra("societyId", 0);

        nameField = (EditText) findViewById(android.R.id.text1);
        maxDistanceField = (EditText) findViewById(android.R.id.text2);
        exitSwitch = (SwitchCompat) findViewById(R.id.switch1);
        Button downloadButton = (Button) findViewById(android.R.id.button1);
        mapView = (MapView) findViewById(R.id.mapView);

        if (locationId > 0) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(this);
        }

        errorDisplay = new ErrorHandler(this);

        // MapView needs the activity lifecycle forwarded to it, so its onCreate must run before
        // populateFields asks for the map, which for a new location happens later in this method.
        mapView.onCreate(savedInstanceState);


        if (locationId > 0) {
            SocietyApi api = initState().retrofit.create(SocietyApi.class);
            Call<WorkLocation> call = api.getLocation(societyId, locationId);
            // The form stays empty until this answer arrives; on failure the message is shown and
            // location stays null.
            new ApiCallback<WorkLocation>(call, initState(), this) {
                @Override
                public void onError(int code, String message) {
                    errorDisplay.showError(message);
                }

                @Override
                public void onSuccess(WorkLocation workLocation) {
                    location = workLocation;
                    populateFields();
                }
            };
        } else {
            // A new location starts with an empty name and a maximum distance of 5, and nothing
            // reaches the server until the user saves.
            location = new WorkLocation();
            location.societyId = societyId;
            location.name = "";
            location.maxDistance = 5;
            populateFields();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_api_key, menu);
        if (locationId > 0) {
            menu.findItem(R.id.action_delete).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            if (location == null) {
                return true;
            }
            // The name is trimmed and required; an empty name sets a field error and stops the
            // save.
            location.name = nameField.getText().toString().trim();
            if (location.name.isEmpty()) {
                nameField.setError(getString(R.string.error_field_required));
                nameField.requestFocus();
                return true;
            }
            String maxDistanceString = maxDistanceField.getText().toString().trim();
            // Parsing follows the device locale and truncates to an int, so "7.9" saves 7. An
            // empty field, or text that fails to parse, keeps the current distance.
            if (!maxDistanceString.isEmpty()) {
                NumberFormat format = NumberFormat.getInstance();
                try {
                    location.maxDistance = format.parse(maxDistanceString).intValue();
                } catch (ParseException ignore) {
                }
            }
            location.forExit = exitSwitch.isChecked();

            SocietyApi api = initState().retrofit.create(SocietyApi.class);
            Call<WorkLocation> call;

            // A location without a positive id is added; otherwise it is updated under the id from
            // the intent.
            if (location.id <= 0) {
                call = api.addLocation(societyId, location);
            } else {
                call = api.updateLocation(societyId,locationId, location);
            }

            new ApiCallback<WorkLocation>(call, initState(), this) {
                @Override
                public void onError(int code, String message) {
                    errorDisplay.showError(message);
                }

                @Override
                public void onSuccess(WorkLocation data) {
                    // Code 92 tells the location list to reload
                    Intent r = new Intent("action");
                    r.putExtra("code", 92);
                    LocalBroadcastManager.getInstance(WorkLocationActivity.this).sendBroadcast(r);
                    Toast.makeText(WorkLocationActivity.this, R.string.details_saved, Toast.LENGTH_SHORT).show();
                    finish();
                }
            };
        }

        // Save also reaches this call right after starting its request; the server answer arrives
        // later in the callback.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // MapView needs pause, resume and state saving forwarded from the activity.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result of request 8 is checked; a refusal leaves the download undone and
        // shows no message.
        if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadQrPdf();
        }
    }

    @Override
    public void onResume() {
        mapView.onResume();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}

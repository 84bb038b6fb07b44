/*
 * Lets the user choose a location by moving a map. Whenever the map stops moving, the camera
 * target becomes the selection, and saving returns its latitude and longitude as the result. The
 * starting point comes from the "lat" and "lng" extras. The map loads straight from onCreate when
 * fine location is already granted, or otherwise after the permission reply. The my-location layer
 * is turned on only when a fine location grant was seen.
 */
package com.branenex.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import com.google.android.gms.maps.OnMapReadyCallback;

public class LocationPickerActivity extends androidx.appcompat.app.AppCompatActivity implements OnMapReadyCallback {

    /**
     * Starts at the intent's coordinates and then follows the camera target.
     */
    private LatLng selectedLatLng;
    private boolean myLocationEnabled;

    private void updateSelectedLocation(com.google.android.gms.maps.GoogleMap googleMap){
        CameraPosition position = googleMap.getCameraPosition();
        selectedLatLng = position.target;
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap){
        // With neither fine nor coarse location granted, the my-location layer is left off.
        if (ContextCompat.checkSelfPermission(LocationPickerActivity.this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(LocationPickerActivity.this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(myLocationEnabled);
        }

        // Opens centred on the starting point at zoom 16.
        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(selectedLatLng, 16.0f));
        // Each time the camera stops moving, its target becomes the selection, so saving returns
        // the map centre.
        googleMap.setOnCameraIdleListener(() -> updateSelectedLocation(googleMap));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Intent intent = getIntent();
        // Missing extras default to 0, which starts the map at latitude 0, longitude 0.
        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("lng", 0);
        selectedLatLng = new LatLng(lat, lng);

        // Cancelled is the default result, so leaving without saving returns no coordinates.
        setResult(RESULT_CANCELED);
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Request code 3 ties this request to the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 3);

        } else {
            // Permission has already been granted
            myLocationEnabled = true;
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_location_picker, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            // With a selection, the coordinates go back with RESULT_OK; the screen closes either
            // way.
            if(selectedLatLng != null){
                Intent intent = new Intent();
                intent.putExtra("lat", selectedLatLng.latitude);
                intent.putExtra("lng", selectedLatLng.longitude);
                setResult(RESULT_OK, intent);
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                       int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The map loads whether or not permission was granted; a denial only leaves
        // myLocationEnabled false, so the my-location layer stays off.
        if (requestCode == 3) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        myLocationEnabled = true;

        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapFragment.getMapAsync(this);

        }

}
}

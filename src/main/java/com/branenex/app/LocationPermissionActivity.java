/*
 * Gives subclass activities one call, requestLocation, that asks for fine-location permission when
 * it is missing and otherwise starts a LocationFinder. The finder's result goes to the
 * onLocationReceived or onLocationFailed hook on the UI thread. The finder is created in onCreate
 * and cancelled in onDestroy, so requestLocation must run between the two. A granted permission
 * re-enters requestLocation, and a denial goes to onLocationFailed.
 */
package com.branenex.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.callback.TaskCallback;

abstract class LocationPermissionActivity extends BaseActivity {
    private LocationFinder locationFinder;

    protected void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 3 is matched in onRequestPermissionsResult. This call returns here, and
            // the flow resumes from that callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    3);
            return;
        }

        locationFinder.start(new TaskCallback<Location>() {
            @Override
            public void onUpdate(Location value) {
                // Both outcomes are posted to the UI thread so that subclass hooks can touch
                // views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLocationReceived(value.getLatitude(), value.getLongitude());
                    }
                });
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLocationFailed();
                    }
                });
            }
        }, true);
    }

    /**
     * Empty by default, so subclasses override only the hooks they need.
     */
    protected void onLocationReceived(double latitude, double longitude) {

    }

    protected void onLocationFailed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationFinder = new LocationFinder(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationFinder.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as a failure.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                onLocationFailed();
            }
        }
    }
}

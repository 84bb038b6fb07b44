/*
 * Obtains one location fix for an activity and reports it through a TaskCallback. start checks
 * fine-location permission, then requestLocation uses a cached fix under five minutes old, or else
 * asks GPS for a single update and arms a timeout. If the timeout fires first, it falls back to
 * the network provider, then to an empty provider that reports a stale fix or fails. The provider,
 * timer and request flags are shared between the UI thread and the Timer thread. cancel stops both
 * the update and the timer, and resume and notifyPermissionDenied finish a start that waited for
 * permission.
 */
package com.branenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.callback.TaskCallback;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used by activities to get the current physical location of the user.
 */
class LocationFinder {
    // max location caching time
    private final static long MAX_LAG_TIME = 5 * 60 * 1000;

    private Activity activity;
    private TaskCallback<Location> callback;
    /**
     * Latest cached fix seen by requestLocation, kept even when stale and reported only as a last
     * resort.
     */
    private Location lastLocation;

    /**
     * True while a single-update request is outstanding; stopUpdates removes the listener only
     * when it is set.
     */
    private boolean requestingUpdates;

    /**
     * Set by start when permission is missing and onlyIfPermitted is true.
     */
    private boolean waitingForPermission;
    /**
     * Fallback order is GPS, then network, then the empty string, meaning no provider is left to
     * try.
     */
    private String provider;

    private LocationManager locationManager;

    private Timer timer;
    /**
     * Starts at 2000 ms and becomes 3000 ms once the timeout switches to the network provider.
     */
    private long retryDelayMs = 2000;

    /**
     * On a fix, the timeout is cancelled first so the fallback cannot start a second request.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }

        @Override
        public void onLocationChanged(Location location) {
            // stop timer
            cancelTimer();

            requestingUpdates = false;
            callback.update(location);
        }
    };

    /**
     * A cancelled Timer cannot be rescheduled, so it is dropped; scheduleTimeout creates a fresh
     * one.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    LocationFinder(Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Without permission this returns null instead of calling getLastKnownLocation, which throws
     * SecurityException in that case.
     */
    private Location getCachedLocation() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        return locationManager.getLastKnownLocation(provider);
    }

    private void requestLocation() {
        Location loc = getCachedLocation();
        if (loc != null) {
            lastLocation = loc;
            // Accepted when fix time plus 300000 ms is at least now: a fix 240000 ms old is used,
            // while one 360000 ms old is kept only as lastLocation.
            if (loc.getTime() + MAX_LAG_TIME >= new Date().getTime()) {
                // use the cached location
                callback.update(loc);
                return;
            }
            // else continue to wait for new location
        }

        // no cached location
        // attempt to read current address
        if (provider.isEmpty()) {
            // The empty provider comes from the timeout after the network attempt, and a stale fix
            // is preferred over failing.
            if (lastLocation != null) {
                // have some location previously cached
                // use it as a last resort
                callback.update(lastLocation);
            } else {
                callback.fail(0, "Could not determine user" +
                        " location");
            }
            return;
        }

        // The timer is armed before the request, so a provider that never answers still advances
        // the fallback after retryDelayMs.
        scheduleTimeout();

        // Posted to the UI thread because a null Looper makes callbacks use the calling thread's
        // looper, and the Timer thread that may call requestLocation has none.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // attempt to request updates
                try {
                    requestingUpdates = true;
                    locationManager.requestSingleUpdate(provider, locationListener, null);
                } catch (IllegalArgumentException | SecurityException e) {
                    // can not get location updates with given provider
                    cancelTimer();
                    requestingUpdates = false;
                    // Only GPS falls back here, going straight to network without waiting, which
                    // may then be served by its cached fix.
                    if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0) {
                        // try with different provider
                        // this will try to use cached locations
                        provider = LocationManager.NETWORK_PROVIDER;
                        requestLocation();
                    } else {
                        if (lastLocation != null) {
                            // use last location only as a last resort
                            callback.update(lastLocation);
                        } else {
                            callback.fail(0, "Could not determine user" +
                                    " location");
                        }
                    }
                }
            }
        });
    }

    private void stopUpdates() {
        if (requestingUpdates) {
            // cancel current requests
            locationManager.removeUpdates(locationListener);
            requestingUpdates = false;
        }
    }

    /**
     * Each call creates a new Timer whose task runs on that timer's background thread.
     */
    private void scheduleTimeout() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // start a new request on another location provider
                stopUpdates();

                // which provider to start next?
                if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    // The network attempt has also timed out, so requestLocation will report
                    // lastLocation or fail.
                    provider = "";
                } else {
                    // GPS timed out, so network is tried next with the longer delay.
                    provider = LocationManager.NETWORK_PROVIDER;
                    retryDelayMs = 3000;
                }
                requestLocation();
            }
        }, retryDelayMs);
    }

    void cancel() {
        stopUpdates();
        cancelTimer();
    }

    /**
     * Resets the provider to GPS and cancels earlier work, so each start runs the fallback from
     * the beginning.
     */
    void start(TaskCallback<Location> callback, boolean onlyIfPermitted) {
        this.callback = callback;
        waitingForPermission = false;

        provider = LocationManager.GPS_PROVIDER;

        // stop any previous update requests
        stopUpdates();
        cancelTimer();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // A missing permission fails at once only when onlyIfPermitted is false; otherwise the
            // outcome waits for resume or notifyPermissionDenied.
            if (!onlyIfPermitted) {
                callback.fail(0,"No permissions to read user location");
            }
            // indicate we are waiting for permission
            waitingForPermission = onlyIfPermitted;
        } else {
            requestLocation();
        }
    }

    /**
     * If permission is still missing, the cached lookup yields null and SecurityException from
     * each provider leads to lastLocation or the fail callback.
     */
    void resume() {
        if (waitingForPermission) {
            requestLocation();
        }
    }

    void notifyPermissionDenied() {
        if (waitingForPermission) {
            callback.fail(0,"No permissions to read user location");
        }
    }
}

/*
 * Reverse-geocodes one latitude/longitude pair on a background AsyncTask and reports the result
 * through a TaskCallback as a list of StringRecord values. The constructor starts the task at
 * once, so no separate start call exists. The worker thread asks the Geocoder for up to four
 * addresses and turns each Address into a record via toResults, which uses streetLine and
 * localityLine. On the worker thread it calls update or fail; later, on the main thread,
 * onPostExecute calls success or warn. The static mergeResults folds several records into one by
 * keeping the first non-empty value of each field.
 */
package com.branenex.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import app.api.StringRecord;

import app.callback.TaskCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AddressLookup {
    private LookupTask lookupTask;
    private final TaskCallback<List<StringRecord>> callback;
    private Geocoder geocoder;
    private final double latitude;
    private final double longitude;
    /**
     * Written by the worker thread in doInBackground and read by toResults on that same thread; it
     * stays null if the geocoder call throws.
     */
    private List<Address> addresses;

    AddressLookup(Context context, double latitude, double longitude,
                         TaskCallback<List<StringRecord>> callback) {
        this.callback = callback;
        this.latitude = latitude;
        this.longitude = longitude;
        geocoder = new Geocoder(context);
        lookupTask = new LookupTask();
        // Starting here means the callback can fire while the constructor's caller is still
        // running, so the callback must be ready before construction.
        lookupTask.execute();
    }

    private class LookupTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        private List<StringRecord> results;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // At most four candidates are requested; toResults also accepts a null list and
                // returns an empty one.
                addresses = geocoder.getFromLocation(latitude, longitude, 4);
            } catch (IOException e) {
                error = e.getMessage();
                // On failure the callback hears twice with code 0 and the same message: fail now
                // on the worker thread, then warn from onPostExecute on the main thread.
                callback.fail(0, error);
                return false;
            }
            results = toResults();
            // update runs on the worker thread; success with the same list follows on the main
            // thread.
            callback.update(results);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Drops the finished task so the instance holds no reference to it.
            lookupTask = null;

            if (result) {
                callback.success(results);
            } else {
                callback.warn(0, error);
            }
        }
    }

    /**
     * Joins house number and street with ", " only when both are present; for example "12" and
     * "Main St" give "12, Main St", and a null number with "Main St" gives "Main St".
     */
    private String streetLine(Address address) {
        String streetLine = "";
        String subThouroughFare = address.getSubThoroughfare();
        if (subThouroughFare != null) {
            streetLine += subThouroughFare;
        }

        String thouroughFare = address.getThoroughfare();
        if (thouroughFare != null && !thouroughFare.isEmpty()) {
            if (!streetLine.isEmpty()) {
                streetLine += ", ";
            }
            streetLine += thouroughFare;
        }
        return streetLine;
    }

    /**
     * Same joining rule as streetLine but with sub-locality and sub-admin area; both missing
     * yields "".
     */
    private String localityLine(Address address) {
        String localityLine = "";
        String subLocality = address.getSubLocality();
        if (subLocality != null) {
            localityLine += subLocality;
        }
        String district = address.getSubAdminArea();
        if (district != null && !district.isEmpty()) {
            if (!localityLine.isEmpty()) {
                localityLine += ", ";
            }
            localityLine += district;
        }
        return localityLine;
    }

    /**
     * Fields are filled first-wins: a null or empty field is replaced by the next record's value,
     * so records "" then "Park Rd" give value5 "Park Rd". An empty list returns a fresh
     * StringRecord.
     */
    static StringRecord mergeResults(List<StringRecord> addresses) {
        StringRecord result = new StringRecord();
        for (StringRecord address : addresses) {
            if (result.value5 == null || result.value5.isEmpty()) {
                result.value5 = address.value5;
            }
            if (result.value6 == null || result.value6.isEmpty()) {
                result.value6 = address.value6;
            }
            if (result.value4 == null || result.value4.isEmpty()) {
                result.value4 = address.value4;
            }
            if (result.value3 == null || result.value3.isEmpty()) {
                result.value3 = address.value3;
            }
            if (result.value1 == null || result.value1.isEmpty()) {
                result.value1 = address.value1;
            }
            if (result.value2 == null || result.value2.isEmpty()) {
                result.value2 = address.value2;
            }
        }
        return result;
    }

    private List<StringRecord> toResults() {
        List<StringRecord> results = new ArrayList<>();
        if (addresses != null) {
            for (Address addr : addresses) {
                StringRecord result = new StringRecord();
                // value5 and value6 hold the joined street and locality lines; the other fields
                // take raw Address parts, which may be null.
                result.value5 = streetLine(addr);
                result.value6 = localityLine(addr);
                result.value2 = addr.getLocality();
                result.value1 = addr.getCountryName();
                result.value3 = addr.getPostalCode();
                result.value4 = addr.getAdminArea();
                results.add(result);
            }
        }
        return results;
    }
}

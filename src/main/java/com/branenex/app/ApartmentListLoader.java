/*
 * Builds the request rows for a society and hands them to a callback; the apartments given earlier
 * through setApartments decide whether an import-data notice is added.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;

import app.callback.TaskCallback;

import java.util.ArrayList;
import java.util.List;

class ApartmentListLoader {
    /**
     * Reused across calls: each load clears it and passes this same list instance to the callback.
     */
    private final List<RequestState> items = new ArrayList<>();
    private LongSparseArray<Apartment> apartments;

    void loadItems(long societyId, final TaskCallback<List<RequestState>> callback, boolean notifyPending) {
        items.clear();
        // A null map and an empty map both count as having no apartments, so either one adds the
        // notice when notifyPending is true.
        if (notifyPending && (apartments == null || apartments.size() <= 0)) {
            items.add(new ImportDataNotification(societyId));
        }
        callback.update(items);
        callback.success(items);
    }

    void setApartments(LongSparseArray<Apartment> apartments) {
        this.apartments = apartments;
    }
}

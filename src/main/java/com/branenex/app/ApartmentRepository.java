/*
 * Serves a society's apartments to callers either as a list or as an id-keyed LongSparseArray,
 * taking them from SocietyDataCache when it can and from a Retrofit request when it cannot.
 * loadApartments and loadApartmentMap choose the path. A full request is made when asked for. A
 * lighter request is made when the cache reports a change. Otherwise ApartmentLoadTask reads the
 * cache off the main thread and fetches only if it finds nothing. fetchApartments writes each
 * network result into the cache and calls markApartmentChanged on the session's change tag table
 * before any callback runs, so list and map callers are handed the cached copy. getApartment does
 * a similar lookup-then-fetch for one apartment.
 */
package com.branenex.app;

import android.os.AsyncTask;

import androidx.collection.LongSparseArray;

import com.branenex.model.Apartment;

import app.api.ApiCallback;
import app.api.ApartmentService;
import app.api.ProgressHost;
import app.api.RequestTracker;
import app.callback.TaskCallback;

import java.util.List;

import retrofit2.Call;

class ApartmentRepository {
    /**
     * Obtained from SocietyDataCache.getInstance(), so this repository reads and writes whatever
     * cache that call returns.
     */
    private SocietyDataCache cache = SocietyDataCache.getInstance();
    /**
     * Supplies the change tag table written after each fetch and the closed flag that
     * ApartmentLoadTask checks before delivering results.
     */
    private final DatabaseManager session;

    ApartmentRepository(DatabaseManager session) {
        this.session = session;
    }

    /**
     * Only calls resetApartmentMarker on the cache for this society; no other data is touched
     * here.
     */
    void evictApartments(long societyId) {
        cache.resetApartmentMarker(societyId);
    }

    /**
     * Set full to choose getSocietyApartments instead of getSocietyApartments2. The single network
     * result is copied into the cache, and the society's apartment change tag is stored. Each
     * non-null callback then gets the map form or the list form, both read back from the cache
     * rather than taken from the raw response.
     */
    private void fetchApartments(final RequestTracker tracker, final long societyId,
                                 boolean full,
                                 final TaskCallback<LongSparseArray<Apartment>> mapCallback,
                                 final TaskCallback<List<Apartment>> listCallback) {
        // Adapter that fans each event out to whichever of the two callbacks is non-null. If both
        // are null, the cache and change tag are still updated but nobody is notified.
        final TaskCallback<List<Apartment>> taskCallback = new TaskCallback<List<Apartment>>() {
            @Override
            protected void onUpdate(List<Apartment> apartments) {
                // The cache write must come before the callbacks below, because both read their
                // data from the cache rather than from the apartments argument.
                cache.setApartments(societyId, apartments);
                session.getChangeTagTable().markApartmentChanged(societyId);
                if( mapCallback!=null )
                    mapCallback.update(cache.getApartmentMap(societyId));
                if( listCallback!=null )
                    listCallback.update(cache.getApartments(societyId));
            }

            @Override
            protected void onComplete() {
                if( mapCallback!=null )
                    mapCallback.complete();
                if( listCallback!=null )
                    listCallback.complete();
            }

            @Override
            protected void onFail(int error, String message) {
                if( mapCallback!=null )
                    mapCallback.fail(error, message);
                if( listCallback!=null )
                    listCallback.fail(error, message);
            }

            @Override
            protected void onCancel() {
                if( mapCallback!=null )
                    mapCallback.cancel();
                if( listCallback!=null )
                    listCallback.cancel();
            }

            @Override
            protected void onWarn(int error, String message) {
                if( mapCallback!=null )
                    mapCallback.warn(error, message);
                if( listCallback!=null )
                    listCallback.warn(error, message);
            }

            // Ignores its argument and re-reads the cache filled by onUpdate. This works because
            // the ApiCallback below calls update before success.
            @Override
            protected void onSuccess(List<Apartment> apartments) {
                if( mapCallback!=null )
                    mapCallback.success(cache.getApartmentMap(societyId));
                if( listCallback!=null )
                    listCallback.success(cache.getApartments(societyId));
            }
        };
        ApartmentService service = tracker.retrofit.create(ApartmentService.class);
        Call<List<Apartment>> call;
        if( full ) {
            call = service.getSocietyApartments(societyId);
        } else {
            call = service.getSocietyApartments2(societyId);
        }
        // Each error is reported twice, first as fail and then as warn. Each success drives update
        // (cache write and change tag) and then success.
        new ApiCallback<List<Apartment>>(call, tracker, null) {
            @Override
            public void onError(int code, String error) {
                taskCallback.fail(code, error);
                taskCallback.warn(code, error);
            }

            @Override
            public void onSuccess(List<Apartment> apartments) {
                taskCallback.update(apartments);
                taskCallback.success(apartments);
            }
        };
    }

    /**
     * One-shot cache read. doInBackground hands cached data to update on the worker thread.
     * onPostExecute, on the main thread, ends with success, with cancel, or with a network fetch
     * (full set to false) when the cache was empty.
     */
    private class ApartmentLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final RequestTracker host;
        private final long societyId;
        private final TaskCallback<LongSparseArray<Apartment>> mapCallback;
        private final TaskCallback<List<Apartment>> listCallback;

        ApartmentLoadTask(RequestTracker host, long societyId, TaskCallback<LongSparseArray<Apartment>> mapCb,
                          TaskCallback<List<Apartment>> listCB ) {
            this.host = host;
            this.societyId = societyId;
            mapCallback = mapCb;
            listCallback = listCB;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<Apartment> apartments = cache.getApartments(societyId);
            // A null or empty list counts as a miss. Returning false makes onPostExecute fetch
            // from the network.
            if( apartments!=null && apartments.size()>0 ) {
                // With the session closed, callers get complete instead of data here.
                // onPostExecute then also sends them cancel.
                if (session.closed) {
                    if( mapCallback!=null )
                        mapCallback.complete();
                    if( listCallback!=null )
                        listCallback.complete();
                } else {
                    if( mapCallback!=null )
                        mapCallback.update(cache.getApartmentMap(societyId));
                    if( listCallback!=null )
                        listCallback.update(cache.getApartments(societyId));
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            // The closed check runs again here and overrides the load result, so a closed session
            // never starts a fetch.
            if (session.closed) {
                if( mapCallback!=null )
                    mapCallback.cancel();
                if( listCallback!=null )
                    listCallback.cancel();
                return;
            }
            if (loaded) {
                if( mapCallback!=null )
                    mapCallback.success(cache.getApartmentMap(societyId));
                if( listCallback!=null )
                    listCallback.success(cache.getApartments(societyId));
            } else {
                fetchApartments(host, societyId, false, mapCallback, listCallback);
            }
        }
    }

    void getApartment(ProgressHost fragment, long societyId, long apartmentId,
                      final TaskCallback<Apartment> callback) {
        // A cache hit answers synchronously on the caller's thread with update and then success. A
        // miss fetches by apartment id alone, and the fetched apartment is not stored in the
        // cache.
        Apartment apartment = cache.getApartment(societyId, apartmentId);
        if( apartment!=null ) {
            callback.update(apartment);
            callback.success(apartment);
            return;
        }

        ApartmentService service = fragment.initState().retrofit.create(ApartmentService.class);
        Call<Apartment> call =
                service.getApartment(apartmentId);
        new ApiCallback<Apartment>(call, fragment.initState(), null) {
            @Override
            public void onError(int code, String error) {
                callback.fail(code, error);
                callback.warn(code, error);
            }

            @Override
            public void onSuccess(Apartment apartment) {
                callback.update(apartment);
                callback.success(apartment);
            }
        };
    }

    /**
     * Three paths. full forces getSocietyApartments. Otherwise a cache change selects
     * getSocietyApartments2. Otherwise ApartmentLoadTask serves the cached map and itself falls
     * back to getSocietyApartments2 when the cache is empty.
     */
    void loadApartmentMap(RequestTracker host, long societyId, boolean full,
                          TaskCallback<LongSparseArray<Apartment>> callback) {
        if( full ) {
            fetchApartments(host, societyId, true, callback, null);
        } else if( cache.hasApartmentChanged(societyId)) {
            fetchApartments(host, societyId, false, callback, null);
        } else {
            new ApartmentLoadTask(host, societyId, callback, null).execute();
        }
    }

    /**
     * Same path choice as loadApartmentMap, but delivers only the list form.
     */
    void loadApartments(RequestTracker host, long societyId, boolean full,
                        TaskCallback<List<Apartment>> callback) {
        if( full ) {
            fetchApartments(host, societyId, true, null, callback);
        } else if( cache.hasApartmentChanged(societyId)) {
            fetchApartments(host, societyId, false, null, callback);
        } else {
            new ApartmentLoadTask(host, societyId, null, callback).execute();
        }
    }
}

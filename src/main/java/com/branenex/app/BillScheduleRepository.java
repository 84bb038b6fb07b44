/*
 * Loads, saves and deletes a society's bill schedules through the payments API while keeping
 * SocietyDataCache in step with the server. loadSchedules chooses between a forced fresh request,
 * a normal request when the cache reports changed schedule data, or an answer straight from a
 * non-empty cache. Fetched lists are written into the cache, and callers receive the cache's keyed
 * map rather than the raw server list. Saves add the returned schedule to the cache, and deletes
 * mark it deleted there only after the server confirms. Each network error is passed to the
 * caller's fail and then its warn.
 */
package com.branenex.app;

import androidx.collection.LongSparseArray;

import app.api.ApiCallback;
import app.api.PaymentsApi;
import app.api.RequestTracker;
import app.callback.TaskCallback;

import com.branenex.model.SocietyBillSchedule;

import java.util.List;

import retrofit2.Call;

class BillScheduleRepository {
    /**
     * Process-wide instance obtained once at construction and shared with every other user of
     * SocietyDataCache.
     */
    private SocietyDataCache cache;
    private final DatabaseManager appState;

    BillScheduleRepository(DatabaseManager dbManager) {
        cache = SocietyDataCache.getInstance();
        appState = dbManager;
    }

    /**
     * Cache-hit path: the same map goes to update and then success, in the order a network fetch
     * uses.
     */
    private void deliverCached(LongSparseArray<SocietyBillSchedule> schedules,
                               TaskCallback<LongSparseArray<SocietyBillSchedule>> callback) {
        callback.update(schedules);
        callback.success(schedules);
    }

    /**
     * Adapts the list-shaped API result into the map-shaped callback the caller gave. The cache
     * does the conversion, so the caller sees the cache's contents after the write rather than the
     * list itself.
     */
    private void fetchSchedules(RequestTracker apiClient, long societyId, boolean fresh,
                                TaskCallback<LongSparseArray<SocietyBillSchedule>> callback) {
        TaskCallback<List<SocietyBillSchedule>> listCallback
                = new TaskCallback<List<SocietyBillSchedule>>() {
            @Override
            protected void onUpdate(List<SocietyBillSchedule> value) {
                cache.setBillSchedules(societyId, value);
                // The payment-schedule change tag is stored after the cache, so anything reloading
                // sees the new data.
                appState.getChangeTagTable().markPaymentScheduleChanged(societyId);
                // deliver saved schedules from cache
                callback.update(cache.getBillSchedules(societyId));
            }

            @Override
            protected void onFail(int status, String message) {
                callback.fail(status, message);
            }

            @Override
            protected void onWarn(int status, String message) {
                callback.warn(status, message);
            }

            @Override
            protected void onSuccess(List<SocietyBillSchedule> value) {
                // success also reads the cache instead of passing the list, so both callbacks hand
                // the caller the same keyed map.
                callback.success(cache.getBillSchedules(societyId));
            }
        };
        PaymentsApi paymentsApi = apiClient.loadingDialog.createService(PaymentsApi.class);
        Call<List<SocietyBillSchedule>> call;
        // fresh selects a separate API endpoint; both return the same list type and go through the
        // same handlers.
        if (fresh) {
            call = paymentsApi.listBillSchedulesFresh(societyId);
        } else {
            call = paymentsApi.listBillSchedules(societyId);
        }
        new ApiCallback<List<SocietyBillSchedule>>(call, apiClient, null) {
            @Override
            public void onError(int code, String message) {
                listCallback.fail(code, message);
                listCallback.warn(code, message);
            }

            @Override
            public void onSuccess(List<SocietyBillSchedule> result) {
                listCallback.update(result);
                listCallback.success(result);
            }
        };
    }

    void saveSchedule(RequestTracker apiClient, SocietyBillSchedule schedule,
                      TaskCallback<SocietyBillSchedule> callback) {
        PaymentsApi billingApi = apiClient.loadingDialog.createService(PaymentsApi.class);
        Call<SocietyBillSchedule> call;
        // A positive id means the schedule already exists on the server and is updated; an id of
        // zero or below creates a new one.
        if (schedule.id > 0) {
            call = billingApi.updateSchedule(schedule.societyId, schedule);
        } else {
            call = billingApi.createSchedule(schedule.societyId, schedule);
        }
        new ApiCallback<SocietyBillSchedule>(call, apiClient, null) {
            @Override
            public void onError(int status, String message) {
                callback.fail(status, message);
                callback.warn(status, message);
            }

            @Override
            public void onSuccess(SocietyBillSchedule result) {
                // add our newly saved schedule in cache
                cache.addBillSchedule(result);
                callback.update(result);
                callback.success(result);
            }
        };
    }

    void deleteSchedule(RequestTracker apiClient, long societyId, long id,
                        boolean trxTo, final TaskCallback<Void> callback) {
        // Example: societyId 12, id 34 and trxTo true give
        // "rest/societies/12/payment/schedules/34?deletePayments=true"; trxTo travels only as the
        // deletePayments query flag.
        final String API_URL = "rest/societies/" + societyId
                + "/payment/schedules/" + id
                + "?deletePayments=" + trxTo;
        // call API to delete schedule
        new ApiTask(API_URL, apiClient, null) {
            @Override
            protected void onSuccess() {
                // delete is successful now remove the schedule from local memory
                cache.markBillScheduleDeleted(societyId, id);
                // The delete returns nothing, so update and success both receive null.
                callback.update(null);
                callback.success(null);
            }

            @Override
            protected void onError(int status, String message) {
                callback.fail(status, message);
                callback.warn(status, message);
            }
        };
    }

    /**
     * Reads only from the cache and makes no request, so the result depends entirely on what the
     * cache holds at that moment.
     */
    SocietyBillSchedule findSchedule(long societyId, long scheduleId) {
        return cache.getBillSchedule(societyId, scheduleId);
    }

    /**
     * Order matters: a forced refresh wins, then a pending change reported by the cache, then the
     * cached map. An empty or missing cached map still triggers a normal fetch, so a society whose
     * cached map is empty is requested again on each load.
     */
    void loadSchedules(RequestTracker apiClient, long societyId, boolean fresh,
                       TaskCallback<LongSparseArray<SocietyBillSchedule>> callback) {
        if (fresh) {
            fetchSchedules(apiClient, societyId, true, callback);
        } else if (cache.hasPaymentScheduleChanged(societyId)) {
            fetchSchedules(apiClient, societyId, false, callback);
        } else {
            LongSparseArray<SocietyBillSchedule> schedules = cache.getBillSchedules(societyId);
            if (schedules != null && schedules.size() > 0) {
                deliverCached(schedules, callback);
            } else { // nothing in cache, so do remote fetch
                fetchSchedules(apiClient, societyId, false, callback);
            }
        }
    }
}

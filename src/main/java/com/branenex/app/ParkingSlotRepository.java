/*
 * Loads, updates and saves a society's parking slots, keeping three copies in step: the shared
 * SocietyDataCache, the ParkingSlots SQLite table and the server reached through ParkingApi.
 * loadSlots falls back from memory to the table to the server. Every successful server response
 * writes both the cache and the table before calling the callback's update and then success.
 * Server errors call fail and then warn. Each table access holds DatabaseManager.databaseLock from
 * opening the database until closing it.
 */
package com.branenex.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.branenex.model.ParkingSlot;

import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.ParkingApi;
import app.api.RequestTracker;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.List;

class ParkingSlotRepository {
    private final DatabaseManager database;
    /**
     * The singleton cache is shared, so slots stored here are visible to every other user of
     * SocietyDataCache.
     */
    private SocietyDataCache cache = SocietyDataCache.getInstance();

    ParkingSlotRepository(DatabaseManager db) { this.database = db; }

    // Order of lookup: forced refresh, changed flag, memory cache, local database, server.
    void loadSlots(final RequestTracker tracker, final long societyId, final boolean force,
                   final TaskCallback<List<ParkingSlot>> cb) {
        // A forced load skips the cache and the table and asks the server with refresh set to
        // true.
        if (force) { fetchSlots(tracker, societyId, true, cb); return; }
        if (cache.hasParkingChanged(societyId)) { fetchSlots(tracker, societyId, false, cb); }
        else {
            List<ParkingSlot> slots = cache.getParkingSlots(societyId);
            // A null or empty cached list counts as a miss.
            if (slots != null && !slots.isEmpty()) { deliverSlots(slots, cb); }
            else {
                List<ParkingSlot> dbSlots = readSlotsFromDb(societyId);
                // An empty table also counts as a miss, so a society with no stored slots always
                // ends at the server: with empty cache and empty table, fetchSlots runs with
                // refresh false.
                if (!dbSlots.isEmpty()) {
                    // Copying the table rows into the cache lets the next call be served from
                    // memory.
                    cache.setParkingSlots(societyId, dbSlots);
                    deliverSlots(dbSlots, cb);
                } else { fetchSlots(tracker, societyId, false, cb); }
            }
        }
    }

    void updateSlot(RequestTracker tracker, ParkingSlot slot, final TaskCallback<ParkingSlot> cb) {
        // tracker.loadingDialog must already be set, since the service is built from it.
        ParkingApi svc = tracker.loadingDialog.createService(ParkingApi.class);
        Call<ParkingSlot> c = svc.updateSlot(slot.societyId, slot.id, slot);
        new ApiCallback<ParkingSlot>(c, tracker, null) {
            @Override public void onSuccess(ParkingSlot s) {
                // The cache and the table take the copy the server returned, not the slot that was
                // sent.
                cache.addParkingSlot(s);
                insertSlot(s);
                cb.update(s); cb.success(s);
            }
            @Override public void onError(int code, String msg) { cb.fail(code, msg); cb.warn(code, msg); }
        };
    }

    void fetchSlotsForApartment(RequestTracker tracker, long societyId, final long apartmentId,
                                final TaskCallback<List<ParkingSlot>> cb) {
        // Filtering happens in memory after an ordinary load, and the inner callback overrides
        // only onSuccess and onWarn, so cb receives the filtered list and warnings. Example: slots
        // with apartment ids 4, 7 and 4 and apartmentId 4 give a list of two.
        loadSlots(tracker, societyId, false, new TaskCallback<List<ParkingSlot>>() {
            @Override protected void onSuccess(List<ParkingSlot> slots) {
                List<ParkingSlot> filtered = new ArrayList<>();
                for (ParkingSlot s : slots) {
                    if (s.apartmentId == apartmentId) filtered.add(s);
                }
                cb.success(filtered);
            }
            @Override protected void onWarn(int code, String msg) { cb.warn(code, msg); }
        });
    }

    void pushSlots(RequestTracker tracker, long societyId, List<ParkingSlot> slots,
                   final TaskCallback<List<ParkingSlot>> cb) {
        ParkingApi svc = tracker.loadingDialog.createService(ParkingApi.class);
        Call<List<ParkingSlot>> c = svc.saveSlots(societyId, slots);
        new ApiCallback<List<ParkingSlot>>(c, tracker, null) {
            @Override public void onSuccess(List<ParkingSlot> saved) {
                // Each saved slot is upserted separately, so the database is opened and closed
                // once per slot.
                for (ParkingSlot s : saved) {
                    cache.addParkingSlot(s);
                    insertSlot(s);
                }
                cb.update(saved); cb.success(saved);
            }
            @Override public void onError(int code, String msg) { cb.fail(code, msg); cb.warn(code, msg); }
        };
    }

    /**
     * Deletes rows for every society and takes no lock itself, unlike the other table methods
     * here.
     */
    void clearSlots(SQLiteDatabase db) { db.delete("ParkingSlots", null, null); }

    private void fetchSlots(RequestTracker tracker, final long societyId, boolean refresh,
                            final TaskCallback<List<ParkingSlot>> cb) {
        ParkingApi svc = tracker.loadingDialog.createService(ParkingApi.class);
        // Here refresh=true selects listSlotsNoCache and refresh=false selects listSlots.
        Call<List<ParkingSlot>> c = refresh ? svc.listSlotsNoCache(societyId) : svc.listSlots(societyId);
        new ApiCallback<List<ParkingSlot>>(c, tracker, null) {
            @Override public void onSuccess(List<ParkingSlot> slots) {
                // The order is cache, then table, then change tag, then callbacks, so callers see
                // data that is already stored.
                cache.setParkingSlots(societyId, slots);
                replaceSlotsInDb(societyId, slots);
                // Records this society in the change-tag table after each successful fetch.
                database.getChangeTagTable().markParkingChanged(societyId);
                cb.update(slots); cb.success(slots);
            }
            @Override public void onError(int code, String msg) { cb.fail(code, msg); cb.warn(code, msg); }
        };
    }

    private void deliverSlots(List<ParkingSlot> slots, TaskCallback<List<ParkingSlot>> cb) {
        cb.update(slots); cb.success(slots);
    }

    private void insertSlot(ParkingSlot s) {
        SQLiteOpenHelper sh = database.getHelper();
        // The lock spans opening through closing, so other methods taking the same lock never find
        // the database closed while they are using it.
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = sh.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", s.id); cv.put("societyId", s.societyId);
            cv.put("apartmentId", s.apartmentId); cv.put("slotNo", s.slotNo);
            cv.put("areaSquareInch", s.areaSquareInch);
            cv.put("latitude", s.latitude); cv.put("longitude", s.longitude);
            // CONFLICT_REPLACE overwrites a row with the same key, so updating or pushing an
            // existing slot replaces it instead of failing.
            db.insertWithOnConflict("ParkingSlots", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        } finally { db.close(); DatabaseManager.databaseLock.unlock(); }
    }

    private void replaceSlotsInDb(long societyId, List<ParkingSlot> slots) {
        SQLiteOpenHelper sh = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = sh.getWritableDatabase();
        try {
            // The delete and the inserts share one transaction; if any insert throws,
            // endTransaction runs without setTransactionSuccessful and the old rows stay.
            db.beginTransaction();
            db.execSQL("DELETE FROM ParkingSlots WHERE societyId=" + societyId);
            String sql = "INSERT into ParkingSlots (id, societyId, apartmentId, slotNo, areaSquareInch, latitude, longitude) values (?, ?, ?, ?, ?, ?, ?);";
            // The statement is compiled once and rebound for each slot, and clearBindings resets
            // it between rows.
            SQLiteStatement ins = db.compileStatement(sql);
            for (ParkingSlot s : slots) {
                ins.bindLong(1, s.id); ins.bindLong(2, s.societyId);
                ins.bindLong(3, s.apartmentId); ins.bindString(4, s.slotNo);
                ins.bindLong(5, s.areaSquareInch);
                ins.bindDouble(6, s.latitude); ins.bindDouble(7, s.longitude);
                ins.executeInsert(); ins.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); db.close(); DatabaseManager.databaseLock.unlock(); }
    }

    private List<ParkingSlot> readSlotsFromDb(long societyId) {
        SQLiteOpenHelper sh = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = sh.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM ParkingSlots WHERE societyId=" + societyId, null);
        // moveToFirst returns false on an empty result, so the loop is skipped and an empty list
        // is returned.
        boolean hasNext = c.moveToFirst();
        List<ParkingSlot> slots = new ArrayList<>();
        try {
            int colId = c.getColumnIndex("id");
            int colAptId = c.getColumnIndex("apartmentId");
            int colSlot = c.getColumnIndex("slotNo");
            int colLat = c.getColumnIndex("latitude");
            int colLng = c.getColumnIndex("longitude");
            while (hasNext) {
                ParkingSlot s = new ParkingSlot();
                // societyId comes from the argument, not from a column.
                s.id = c.getLong(colId); s.societyId = societyId;
                s.apartmentId = c.getInt(colAptId); s.slotNo = c.getString(colSlot);
                s.latitude = c.getFloat(colLat); s.longitude = c.getFloat(colLng);
                slots.add(s); hasNext = c.moveToNext();
            }
        } finally { c.close(); db.close(); DatabaseManager.databaseLock.unlock(); }
        return slots;
    }
}

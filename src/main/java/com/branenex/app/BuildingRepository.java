/*
 * Serves a society's buildings from the in-memory SocietyDataCache first, then the
 * SocietyBuildings table, then the remote API. Each successful remote result is written back to
 * both local stores before it is reported. The package-level methods start the work, and the
 * private helpers each run one SQL step under the shared lock. In the code here, results reach
 * callers through TaskCallback with update called before success, and failures go through fail and
 * then warn.
 */
package com.branenex.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import androidx.collection.LongSparseArray;

import com.branenex.model.SocietyBuilding;

import app.api.ApiCallback;
import app.api.RequestTracker;
import app.api.SocietyBuildingApi;
import app.callback.TaskCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * Keeps society buildings in the SocietyDataCache, the SocietyBuildings table and the remote API. Every
 * database access holds DatabaseManager.databaseLock and closes the database before unlocking.
 */
class BuildingRepository {

    private final DatabaseManager database;
    /**
     * Comes from SocietyDataCache.getInstance(), so cache writes made here are seen by every other
     * holder of that instance.
     */
    private SocietyDataCache cache = SocietyDataCache.getInstance();

    BuildingRepository(DatabaseManager database) {
        this.database = database;
    }

    private void insertBuilding(SocietyBuilding building) {
        SQLiteOpenHelper dbHelper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("id", building.id);
            values.put("societyId", building.societyId);
            values.put("buildingNumber", building.buildingNumber);
            values.put("floors", building.floors);
            values.put("name", building.name);
            values.put("shortName", building.shortName);
            values.put("modifiedDate", building.modifiedDate.getTime());
            // CONFLICT_REPLACE overwrites any row with the same id, so one call stores both newly
            // created and updated buildings.
            db.insertWithOnConflict("SocietyBuildings", null, values,
                                    SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Deletes all rows for the society and inserts the given list inside one transaction. If any
     * insert throws, setTransactionSuccessful is never reached and endTransaction rolls back, so
     * the old rows stay. An empty list leaves the society with no rows.
     */
    private void replaceBuildings(long societyId, List<SocietyBuilding> buildings) {
        SQLiteOpenHelper dbHelper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL("DELETE FROM SocietyBuildings WHERE societyId=" + String.valueOf(societyId));
            final SQLiteStatement statement = db.compileStatement("INSERT into SocietyBuildings"
                                                                  + " (id, societyId, buildingNumber, floors, name, shortName, modifiedDate)"
                                                                  + " values (?, ?, ?, ?, ?, ?, ?);");
            for (SocietyBuilding building : buildings) {
                statement.bindLong(1, building.id);
                statement.bindLong(2, building.societyId);
                statement.bindLong(3, building.buildingNumber);
                statement.bindLong(4, building.floors);
                statement.bindString(5, building.name);
                statement.bindString(6, building.shortName);
                statement.bindLong(7, building.modifiedDate.getTime());
                statement.executeInsert();
                // Resets the bound values before the statement is reused for the next building.
                statement.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful ran; otherwise this rolls back the DELETE
            // together with any inserts.
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Delivers already-cached buildings through the same update-then-success sequence that a
     * remote fetch uses.
     */
    private void notifyBuildings(LongSparseArray<SocietyBuilding> buildingSparseArray,
                                 TaskCallback<LongSparseArray<SocietyBuilding>> callback) {
        callback.update(buildingSparseArray);
        callback.success(buildingSparseArray);
    }

    private void deleteBuilding(long buildingId) {
        SQLiteOpenHelper dbHelper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Locale.US keeps the id in ASCII digits whatever the device locale is.
            String whereClause = String.format(Locale.US, "id=%d", buildingId);
            db.delete("SocietyBuildings", whereClause, null);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Returns an empty list when no row matches, because moveToFirst returns false and the loop
     * never runs. societyId is copied from the argument rather than read from the cursor.
     */
    private List<SocietyBuilding> readBuildings(long societyId) {
        SQLiteOpenHelper dbHelper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM SocietyBuildings WHERE societyId=" + Long.toString(societyId), null);
        boolean success = cursor.moveToFirst();
        List<SocietyBuilding> buildings = new ArrayList<>();
        try {
            int idColumn = cursor.getColumnIndex("id");
            int buildingColumn = cursor.getColumnIndex("buildingNumber");
            int floorsColumn = cursor.getColumnIndex("floors");
            int nameColumn = cursor.getColumnIndex("name");
            int shortNameColumn = cursor.getColumnIndex("shortName");
            int modifiedDateColumn = cursor.getColumnIndex("modifiedDate");
            while (success) {
                SocietyBuilding building = new SocietyBuilding();
                building.id = cursor.getLong(idColumn);
                building.societyId = societyId;
                building.buildingNumber = cursor.getInt(buildingColumn);
                building.floors = cursor.getInt(floorsColumn);
                building.name = cursor.getString(nameColumn);
                building.shortName = cursor.getString(shortNameColumn);
                // modifiedDate is stored as epoch milliseconds, matching the getTime() values
                // written by the insert paths.
                building.modifiedDate = new Date(cursor.getLong(modifiedDateColumn));
                buildings.add(building);
                success = cursor.moveToNext();
            }
        } finally {
            cursor.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
        return buildings;
    }

    /**
     * refresh picks getBuildings, and otherwise listBuildings, for the same society. On success
     * the list goes to the cache, then replaces the table rows, then the society is marked in the
     * change-tag table, and only then is the callback notified.
     */
    private void fetchBuildings(RequestTracker requestTracker, long societyId,
                                boolean refresh, TaskCallback<LongSparseArray<SocietyBuilding>> callback) {
        SocietyBuildingApi api = requestTracker.loadingDialog.createService(SocietyBuildingApi.class);
        Call<List<SocietyBuilding>> call;
        if (refresh) {
            call = api.getBuildings(societyId);
        } else {
            call = api.listBuildings(societyId);
        }
        new ApiCallback<List<SocietyBuilding>>(call, requestTracker, null) {
            @Override
            public void onSuccess(List<SocietyBuilding> societyBuildings) {
                cache.setBuildings(societyId, societyBuildings);
                replaceBuildings(societyId, societyBuildings);
                database.getChangeTagTable().markBuildingChanged(societyId);
                // The callback receives the LongSparseArray built by the cache, not the raw list
                // from the response.
                LongSparseArray<SocietyBuilding> buildings = cache.getBuildings(societyId);
                callback.update(buildings);
                callback.success(buildings);
            }

            @Override
            public void onError(int error, String message) {
                callback.fail(error, message);
                callback.warn(error, message);
            }
        };
    }

    /**
     * An id of 0 or below means the building has not been created yet, so it is created; any
     * positive id updates it. The returned building is stored in the cache and upserted into the
     * table before the callback runs.
     */
    void saveBuilding(RequestTracker requestTracker, SocietyBuilding building,
                      TaskCallback<SocietyBuilding> callback) {
        SocietyBuildingApi api = requestTracker.loadingDialog.createService(SocietyBuildingApi.class);
        Call<SocietyBuilding> call;
        if (building.id <= 0) {
            call = api.createBuilding(building.societyId, building);
        } else {
            call = api.updateBuilding(building.societyId, building);
        }
        new ApiCallback<SocietyBuilding>(call, requestTracker, null) {
            @Override
            public void onError(int error, String message) {
                callback.fail(error, message);
                callback.warn(error, message);
            }

            @Override
            public void onSuccess(SocietyBuilding result) {
                cache.addBuilding(result);
                insertBuilding(result);
                callback.update(result);
                callback.success(result);
            }
        };
    }

    void deleteBuildingRemote(RequestTracker requestTracker, long societyId, long id,
                              boolean force, TaskCallback<Void> callback) {
        // For society 7, building 42 and force true, this gives
        // "rest/societies/7/buildings/42?includeApartments=true".
        String path = "rest/societies/" + societyId + "/buildings/" + id + "?includeApartments=" + force;
        new ApiTask(path, requestTracker, null) {
            @Override
            protected void onSuccess() {
                // Apartment data for the whole society is marked stale, since it may refer to the
                // removed building.
                database.getApartmentTable().evictApartments(societyId);
                cache.removeBuilding(societyId, id);
                deleteBuilding(id);
                callback.update(null);
                callback.success(null);
            }

            @Override
            protected void onError(int error, String message) {
                callback.fail(error, message);
                callback.warn(error, message);
            }
        };
    }

    /**
     * force always fetches with refresh=true. Otherwise a changed flag in the cache fetches
     * through listBuildings. An empty cache falls back to the table, and an empty table falls back
     * to a fetch. Only a non-empty cache or table answers without a network call.
     */
    void loadBuildings(RequestTracker requestTracker, long societyId,
                       boolean force, TaskCallback<LongSparseArray<SocietyBuilding>> callback) {
        if (force) {
            fetchBuildings(requestTracker, societyId, true, callback);
        } else {
            if (cache.hasBuildingChanged(societyId)) {
                fetchBuildings(requestTracker, societyId, false, callback);
            } else {
                LongSparseArray<SocietyBuilding> buildings = cache.getBuildings(societyId);
                if (buildings == null || buildings.size() == 0) {
                    List<SocietyBuilding> apartments = readBuildings(societyId);
                    if (apartments.isEmpty()) {
                        fetchBuildings(requestTracker, societyId, false, callback);
                    } else {
                        // Table rows are loaded into the cache and then read back, so the callback
                        // gets the cache's sparse-array form.
                        cache.setBuildings(societyId, apartments);
                        notifyBuildings(cache.getBuildings(societyId), callback);
                    }
                } else {
                    notifyBuildings(buildings, callback);
                }
            }
        }
    }

    /**
     * Uses the caller's database without taking databaseLock or closing it, so the caller owns
     * both.
     */
    void clearBuildings(SQLiteDatabase db) {
        db.delete("SocietyBuildings", null, null);
    }

}

/*
 * Mirrors per-society change tags, one long value per data-type key, between the shared
 * SocietyDataCache and the ChangeTags SQLite table. loadTagsIfEmpty fills the cache from the table
 * only when the cache holds no markers. Each mark method reads the current tag for its data type
 * from the society's cached change info and passes it to saveTag, which writes it to the cache and
 * then to the table. loadTagsFromDb and saveTag hold DatabaseManager.databaseLock while they use
 * the database and close their handle before releasing it. clearTags works on a database handle
 * the caller supplies.
 */
package com.branenex.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branenex.model.SocietyDataChangeInfo;

/**
 * Keeps the per-society change tags of each data type (apartments, chat groups,
 * buildings, members, parking, etc.) in the cache and in the ChangeTags table.
 */
class ChangeTagManager {
    /**
     * The process-wide singleton, so tags loaded or saved here are seen by every other user of the
     * cache.
     */
    private SocietyDataCache cache = SocietyDataCache.getInstance();
    private final DatabaseManager dbHelper;

    ChangeTagManager(DatabaseManager dbHelper) {
        this.dbHelper = dbHelper;
    }

    private void loadTagsFromDb() {
        SQLiteOpenHelper dbHelper = this.dbHelper.getHelper();
        // The lock is taken before the database is opened, so this read cannot interleave with
        // saveTag or other holders of databaseLock.
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ChangeTags", null);
        // On an empty table moveToFirst returns false, the loop never runs and the cache stays
        // without markers, so the next loadTagsIfEmpty reads the table again.
        boolean hasNext = cursor.moveToFirst();
        try {
            int societyIdIndex = cursor.getColumnIndex("societyId");
            int keyIndex = cursor.getColumnIndex("tagKey");
            int valueIndex = cursor.getColumnIndex("tagValue");
            while (hasNext) {
                long societyId = cursor.getLong(societyIdIndex);
                String key = cursor.getString(keyIndex);
                long value = cursor.getLong(valueIndex);
                this.cache.putChangeMarker(societyId, key, value);
                hasNext = cursor.moveToNext();
            }
        } finally {
            // The cursor is closed before its database, and the lock is released last, after both
            // handles are closed.
            cursor.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    private void saveTag(long societyId, String key, long value) {
        // The cache is updated before the database write, so the cache already holds the new value
        // if the write throws.
        this.cache.putChangeMarker(societyId, key, value);
        SQLiteOpenHelper dbHelper = this.dbHelper.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("societyId", societyId);
            values.put("tagKey", key);
            values.put("tagValue", value);
            // 5 is SQLiteDatabase.CONFLICT_REPLACE, so a row that conflicts on a table constraint
            // is replaced instead of the insert failing.
            db.insertWithOnConflict("ChangeTags", null, values, 5);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Called before tags are read: a cache with no markers triggers a full table read, and a cache
     * with any markers skips the database entirely.
     */
    void loadTagsIfEmpty() {
        if (!this.cache.hasChangeMarkers()) {
            loadTagsFromDb();
        }
    }

    /**
     * Removes every row but takes no lock and leaves the cache's markers as they are.
     */
    void clearTags(SQLiteDatabase db) {
        db.delete("ChangeTags", null, null);
    }

    /**
     * The tag saved is the one already held in the society's cached change info; nothing new is
     * computed here. A society without change info in the cache is skipped silently, and the same
     * rule holds for every mark method below.
     */
    void markApartmentChanged(long societyId) {
        SocietyDataChangeInfo change = this.cache.getChangeInfo(societyId);
        if (change == null) {
            return;
        }
        saveTag(societyId, "APARTMENT", change.getApartmentChangeTag());
    }

    void markChatGroupChanged(long societyId) {
        SocietyDataChangeInfo change = this.cache.getChangeInfo(societyId);
        if (change == null) {
            return;
        }
        saveTag(societyId, "CGROUP", change.getChatGroupChangeTag());
    }

    void markBuildingChanged(long societyId) {
        SocietyDataChangeInfo change = this.cache.getChangeInfo(societyId);
        if (change == null) {
            return;
        }
        saveTag(societyId, "BUILDING", change.getBuildingChangeTag());
    }

    void markSocietyGroupChanged(long societyId) {
        SocietyDataChangeInfo change = this.cache.getChangeInfo(societyId);
        if (change == null) {
            return;
        }
        saveTag(societyId, "SGROUP", change.getSocietyGroupChangeTag());
    }

    void markMemberChanged(long societyId) {
        SocietyDataChangeInfo change = this.cache.getChangeInfo(societyId);
        if (change == null) {
            return;
        }
        saveTag(societyId, "MEMBER", change.getMemberChangeTag());
    }

    void markParkingChanged(long societyId) {
        SocietyDataChangeInfo change = this.cache.getChangeInfo(societyId);
        if (change == null) {
            return;
        }
        saveTag(societyId, "PARKING", change.getParkingChangeTag());
    }

    /**
     * Each mark method stores under its own fixed key, here PSCHEDULE, which is the key
     * loadTagsFromDb puts back into the cache.
     */
    void markPaymentScheduleChanged(long societyId) {
        SocietyDataChangeInfo change = this.cache.getChangeInfo(societyId);
        if (change == null) {
            return;
        }
        saveTag(societyId, "PSCHEDULE", change.getPaymentScheduleChangeTag());
    }
}

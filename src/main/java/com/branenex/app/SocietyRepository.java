/*
 * Stores societies, their groups and group memberships in local SQLite tables, and keeps the
 * in-memory SocietyDataCache of groups in step. The same data is fetched from the server through
 * ApiCallback requests. On a server success, results are written locally (and to the cache for
 * groups) before the TaskCallback gets update and then success; on an error it gets fail and then
 * warn. Every method that opens the database takes DatabaseManager.databaseLock first and releases
 * it after closing. Private helpers that receive an SQLiteDatabase run inside their caller's lock.
 */
package com.branenex.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.branenex.model.ResourceState;
import com.branenex.model.ShallowReference;
import com.branenex.model.Society;
import com.branenex.model.SocietyGroup;
import com.branenex.model.SocietyGroupMembership;
import com.branenex.model.SocietyImportData;

import app.callback.SocietyImportTask;
import app.callback.TaskCallback;

import app.api.ApiCallback;
import app.api.RequestTracker;
import app.api.SocietyApi;
import app.api.SocietyGroupApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

class SocietyRepository {
    private final DatabaseManager databaseProvider;
    /**
     * Shared singleton cache of groups per society; the group-changing methods here update it
     * alongside the database.
     */
    private final SocietyDataCache cache;

    SocietyRepository(DatabaseManager databaseProvider) {
        this.databaseProvider = databaseProvider;
        this.cache = SocietyDataCache.getInstance();
    }

    /**
     * Adds the group row and rewrites its memberships in the caller's open database. It does not
     * delete an earlier row with the same groupId, which is why updateGroup deletes that row
     * first.
     */
    private void insertGroup(SQLiteDatabase db, SocietyGroup g) {
        ContentValues groupVals = new ContentValues();
        groupVals.put("groupId", g.id);
        groupVals.put("societyId", g.societyId);
        groupVals.put("name", g.groupName);
        groupVals.put("chatGroupId", g.chatGroupId);
        db.insert("SocietyGroups", null, groupVals);
        insertMemberships(db, g.id, g.members);
    }

    /**
     * Wraps insertGroup with the lock and its own writable database; createGroup uses it to store
     * the server's result.
     */
    private void saveGroup(SocietyGroup g) {
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            insertGroup(db, g);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Calls update and then success with the same list, the same order used by every success path
     * in this class.
     */
    private void deliverGroups(List<SocietyGroup> result, final TaskCallback<List<SocietyGroup>> callback) {
        callback.update(result);
        callback.success(result);
    }

    /**
     * Reads a group's membership rows using the caller's open database; no rows gives an empty
     * list. The admin column is stored as 1 or 0, so any value other than 1 reads as false.
     */
    private List<SocietyGroupMembership> loadGroupMemberships(SQLiteDatabase db, long groupId) {
        List<SocietyGroupMembership> members = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT * FROM SocietyGroupMember WHERE groupId=" + groupId, null);
        try {
            boolean ok = c.moveToFirst();
            int idIdx = c.getColumnIndex("id");
            int societyIdIdx = c.getColumnIndex("societyId");
            int adminIdx = c.getColumnIndex("admin");
            while (ok) {
                SocietyGroupMembership gm = new SocietyGroupMembership();
                gm.id = c.getLong(idIdx);
                gm.groupId = groupId;
                gm.societyId = c.getLong(societyIdIdx);
                gm.admin = c.getInt(adminIdx) == 1;
                members.add(gm);
                ok = c.moveToNext();
            }
        } finally {
            c.close();
        }
        return members;
    }

    /**
     * Builds each group from SocietyGroups and loads its members through the same open database,
     * all within one hold of the lock. An unknown society returns an empty list.
     */
    private List<SocietyGroup> loadGroupsFromDb(long societyId) {
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM SocietyGroups WHERE societyId=" + societyId, null);
        boolean ok = c.moveToFirst();
        List<SocietyGroup> result = new ArrayList<>();
        try {
            int idIdx = c.getColumnIndex("groupId");
            int nameIdx = c.getColumnIndex("name");
            int chatIdx = c.getColumnIndex("chatGroupId");

            while (ok) {
                SocietyGroup g = new SocietyGroup();
                g.id = c.getLong(idIdx);
                g.societyId = societyId;
                g.groupName = c.getString(nameIdx);
                g.chatGroupId = c.getLong(chatIdx);
                g.members = loadGroupMemberships(db, g.id);
                result.add(g);

                ok = c.moveToNext();
            }
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
        return result;
    }

    /**
     * Server path behind fetchGroups. An error goes to fail and then warn and leaves the cache,
     * the database and the change tag as they were.
     */
    private void fetchGroupsFromServer(RequestTracker tracker, final long societyId, final TaskCallback<List<SocietyGroup>> callback) {
        Call<List<SocietyGroup>> call = tracker.loadingDialog
                .createService(SocietyGroupApi.class).getGroups(societyId);
        new ApiCallback<List<SocietyGroup>>(call, tracker, null) {

            @Override
            public void onSuccess(List<SocietyGroup> groups) {
                // Cache, then database, then the society-group change tag, all before callbacks, so
                // listeners see stored data.
                cache.setSocietyGroups(societyId, groups);
                replaceGroups(societyId, groups);
                databaseProvider.getChangeTagTable().markSocietyGroupChanged(societyId);
                callback.update(groups);
                callback.success(groups);
            }

            @Override
            public void onError(int responseCode, String errMsg) {
                callback.fail(responseCode, errMsg);
                callback.warn(responseCode, errMsg);
            }
        };
    }

    /**
     * A null list leaves existing memberships in place, while an empty list deletes them all.
     * Otherwise the group's rows are replaced by the given members through one prepared statement,
     * with its bindings cleared between rows.
     */
    private void insertMemberships(SQLiteDatabase db, long groupId, List<SocietyGroupMembership> members) {
        if (members == null) {
            return;
        }
        db.execSQL("DELETE FROM SocietyGroupMember WHERE groupId=" + groupId);
        SQLiteStatement stmt = db.compileStatement("INSERT into SocietyGroupMember (id, groupId, societyId, admin) values (?, ?, ?, ?);");
        for (SocietyGroupMembership m : members) {
            stmt.bindLong(1, m.id);
            stmt.bindLong(2, groupId);
            stmt.bindLong(3, m.societyId);
            stmt.bindLong(4, m.admin ? 1 : 0);
            stmt.executeInsert();
            stmt.clearBindings();
        }
    }

    /**
     * Replaces all of a society's groups in one transaction: if any insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back the delete too. Groups
     * missing from the new list lose their SocietyGroups rows, but SocietyGroupMember rows are
     * rewritten only for groups in the list.
     */
    private void replaceGroups(long societyId, List<SocietyGroup> groups) {
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL("DELETE FROM SocietyGroups WHERE societyId=" + societyId);
            SQLiteStatement stmt = db.compileStatement("INSERT into SocietyGroups (groupId, societyId, name, chatGroupId) values (?, ?, ?, ?);");
            for (SocietyGroup g:groups) {
                stmt.bindLong(1, g.id);
                stmt.bindLong(2, societyId);
                // groupName must be non-null; bindString rejects null, and that would roll back
                // the whole replace.
                stmt.bindString(3, g.groupName);
                stmt.bindLong(4, g.chatGroupId);
                stmt.executeInsert();
                stmt.clearBindings();

                insertMemberships(db, g.id, g.members);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * On success, the group returned by the server (not the argument) is saved and then added to
     * the cache under result.societyId.
     */
    void createGroup(RequestTracker tracker, SocietyGroup group, final TaskCallback<SocietyGroup> callback) {
        Call<SocietyGroup> call = tracker.loadingDialog
                .createService(SocietyGroupApi.class).createGroup(group.societyId, group);
        new ApiCallback<SocietyGroup>(call, tracker, null) {

            @Override
            public void onError(int responseCode, String errMsg) {
                callback.fail(responseCode, errMsg);
                callback.warn(responseCode, errMsg);
            }

            @Override
            public void onSuccess(SocietyGroup result) {
                saveGroup(result);
                cache.addSocietyGroup(result.societyId, result);
                callback.update(result);
                callback.success(result);
            }
        };
    }

    /**
     * Updates the cache by removing and re-adding the group, then deletes its database row and
     * inserts the new one. This runs without a transaction, and memberships are rewritten only
     * when g.members is non-null. Nothing is sent to the server.
     */
    void updateGroup(long societyId, SocietyGroup g) {
        cache.removeSocietyGroup(societyId, g.id);
        cache.addSocietyGroup(societyId, g);

        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.execSQL("DELETE FROM SocietyGroups WHERE groupId=" + g.id + " AND societyId=" + societyId);
            insertGroup(db, g);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Lists the id and name of every stored society; returns an empty list if none are stored.
     */
    List<ShallowReference> getSocietyReferences() {
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM Society", null);
        boolean ok = c.moveToFirst();
        List<ShallowReference> result = new ArrayList<>();
        try {
            int idIdx = c.getColumnIndex("id");
            int nameIdx = c.getColumnIndex("name");
            while (ok) {
                ShallowReference obj = new ShallowReference();
                obj.id = c.getLong(idIdx);
                obj.name = c.getString(nameIdx);
                result.add(obj);
                ok = c.moveToNext();
            }
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
        return result;
    }

    /**
     * The server's society is saved locally before the callback receives it.
     */
    void fetchSociety(RequestTracker tracker, final long societyId, final TaskCallback<Society> callback) {
        Call<Society> call = tracker.loadingDialog
                .createService(SocietyApi.class).getSociety(societyId);
        new ApiCallback<Society>(call, tracker, null) {

            @Override
            public void onError(int responseCode, String errMsg) {
                callback.fail(responseCode, errMsg);
                callback.warn(responseCode, errMsg);
            }

            @Override
            public void onSuccess(Society result) {
                saveSociety(result);
                callback.update(result);
                callback.success(result);
            }
        };
    }

    /**
     * Returns the stored chatGroup column, or 0 when the society has no row. The return inside try
     * still runs finally, so the cursor, database and lock are released.
     */
    long getChatGroupId(long societyId) {
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM Society WHERE id=" + societyId, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(c.getColumnIndex("chatGroup"));
            }
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
        return 0;
    }

    void fetchGroups(RequestTracker tracker, final long societyId, boolean forceRefresh, final TaskCallback<List<SocietyGroup>> callback) {
        if (forceRefresh) {
            fetchGroupsFromServer(tracker, societyId, callback);
        } else {
            // Without a forced refresh, a society that the cache reports as changed still goes to
            // the server.
            if (cache.hasSocietyGroupChanged(societyId)) {
                fetchGroupsFromServer(tracker, societyId, callback);
            } else {
                List<SocietyGroup> result = cache.getSocietyGroups(societyId);
                // An empty cached list counts as a miss. A society with no groups is therefore
                // re-read from the database and then requested from the server on every call.
                if (result == null || result.size() <= 0) {
                    List<SocietyGroup> groups = loadGroupsFromDb(societyId);
                    if (groups.isEmpty()) {
                        fetchGroupsFromServer(tracker, societyId, callback);
                    } else {
                        cache.setSocietyGroups(societyId, groups);
                        deliverGroups(groups, callback);
                    }
                } else {
                    deliverGroups(result, callback);
                }
            }
        }

    }

    /**
     * Reads the database directly and skips both the cache and the server.
     */
    List<SocietyGroup> getLocalGroups(long societyId) {
        return loadGroupsFromDb(societyId);
    }

    /**
     * Returns null when the society is not stored.
     */
    String getSocietyName(long societyId) {
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM Society WHERE id=" + societyId, null);
        String result = null;
        try {
            if (c.moveToFirst()) {
                int nameIdx = c.getColumnIndex("name");
                result = c.getString(nameIdx);
            }
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
        return result;
    }

    /**
     * Answers from the stored row when there is one; otherwise it falls back to fetchSociety and
     * passes on only the society's name. finally releases the cursor, database and lock once the
     * lookup or the fetchSociety call returns.
     */
    void fetchSocietyName(final RequestTracker tracker, final long societyId, final TaskCallback<String> callback) {
        DatabaseManager.databaseLock.lock();
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM Society WHERE id=" + societyId, null);
        boolean ok = c.moveToFirst();
        try {
            if (ok) {
                int nameIdx = c.getColumnIndex("name");
                String name = c.getString(nameIdx);
                callback.update(name);
                callback.success(name);
            } else {
                fetchSociety(tracker, societyId, new TaskCallback<Society>() {
                    @Override
                    protected void onFail(int responseCode, String message) {
                        callback.fail(responseCode, message);
                    }

                    @Override
                    protected void onWarn(int responseCode, String message) {
                        callback.warn(responseCode, message);
                    }

                    @Override
                    protected void onSuccess(Society result) {
                        callback.success(result.name);
                    }

                    @Override
                    protected void onUpdate(Society result) {
                        // The society row is written before update receives the name.
                        saveSociety(result);
                        callback.update(result.name);
                    }
                });
            }
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Each returned society is saved one at a time, each with its own hold of the lock, before the
     * callback gets the whole list. An empty list saves nothing.
     */
    void fetchSocieties(RequestTracker tracker, long userId, final TaskCallback<List<Society>> callback) {
        Call<List<Society>> call = tracker.loadingDialog
                .createService(SocietyApi.class).listUserSocieties(userId);

        new ApiCallback<List<Society>>(call, tracker, null) {

            @Override
            public void onError(int responseCode, String errMsg) {
                callback.fail(responseCode, errMsg);
                callback.warn(responseCode, errMsg);
            }

            @Override
            public void onSuccess(List<Society> result) {
                for (Society society:result) {
                    saveSociety(society);
                }

                callback.update(result);
                callback.success(result);
            }
        };
    }

    /**
     * Hands the import to a SocietyImportTask; responseCode is passed to the task unchanged.
     */
    void uploadSocietyImportData(int responseCode, long societyId, SocietyImportData importData, TaskCallback<ResourceState> callback) {
        SocietyImportTask task = new SocietyImportTask(responseCode, societyId, importData, null, callback);
        task.execute();
    }

    /**
     * Deletes any row with the same id and then inserts, so saving one society twice leaves a
     * single row.
     */
    void saveSociety(Society society) {
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("Society", "id=" + society.id, null);
            ContentValues values = new ContentValues();
            values.put("id", society.id);
            values.put("name", society.name);
            values.put("uniqueName", society.uniqueName);
            values.put("chatGroup", society.chatGroupId);
            db.insert("Society", null, values);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Empties SocietyGroups in the caller's database without taking the lock and without touching
     * SocietyGroupMember or the cache.
     */
    void deleteAllGroups(SQLiteDatabase db) {
        db.delete("SocietyGroups", null, null);
    }

    /**
     * Removes the group from the cache first, then deletes its group row and membership rows in
     * one transaction. The membership delete also matches on societyId, so only member rows whose
     * societyId equals this society's id are removed.
     */
    void deleteGroup(long societyId, long groupId) {
        SQLiteOpenHelper dbHelper = databaseProvider.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            cache.removeSocietyGroup(societyId, groupId);
            db.beginTransaction();
            db.execSQL("DELETE FROM SocietyGroups WHERE groupId=" + groupId + " AND societyId=" + societyId);
            db.execSQL("DELETE FROM SocietyGroupMember WHERE groupId=" + groupId + " AND societyId=" + societyId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }
}

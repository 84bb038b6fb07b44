package com.branenex.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.api.ApiCallback;
import app.api.RequestTracker;
import app.api.UserApi;
import app.callback.TaskCallback;

import com.branenex.model.ShallowReference;
import com.branenex.model.User;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

import retrofit2.Call;

/**
 * Data access for society users.
 * Maintains an in-memory cache alongside the persistent SQLite store.
 */
class UserDao {
    /**
     * Shared cache instance; every read checks it before SQLite and every write updates it first.
     */
    private SocietyDataCache userCache = SocietyDataCache.getInstance();
    private final DatabaseManager dbHelper;

    UserDao(DatabaseManager dbHelper) {
        this.dbHelper = dbHelper;
    }

    private User getUser(long userId) {
        return loadUser(userId, null);
    }

    /**
     * Passing null for db makes this method open a readable database under
     * DatabaseManager.databaseLock and close it before returning; a caller that passes its own db
     * keeps ownership and must already hold whatever lock it needs.
     */
    private User loadUser(long userId, SQLiteDatabase db) {
        // A cache hit returns without touching the database, so a row changed in SQLite by other
        // code is not seen until the cache entry is replaced.
        User obj = userCache.getUser(userId);
        if (obj != null) {
            return obj;
        }

        boolean closeOnExit = false;
        if (db == null) {
            closeOnExit = true;
        }

        if (closeOnExit) {
            // need to read database
            SQLiteOpenHelper databaseHelper = dbHelper.getHelper();
            DatabaseManager.databaseLock.lock();
            db = databaseHelper.getReadableDatabase();
        }

        // read user data
        Cursor cursor = db.rawQuery(
                "SELECT name,email,dialCode,mobile,hideContact,gender,modifiedOn FROM Users WHERE id=" + userId,
                null);
        if (cursor.moveToFirst()) {

            try {
                obj = new User();
                obj.id = userId;
                obj.dialCode = cursor.getInt(2);
                obj.mobile = cursor.getString(3);
                obj.email = cursor.getString(1);
                obj.name = cursor.getString(0);
                // Stored as an integer flag; only 1 reads as true, any other value as false.
                obj.hideContact = cursor.getInt(4) == 1;
                obj.gender = cursor.getInt(5);
                // modifiedOn is stored as epoch milliseconds, matching getTime() in the save
                // paths.
                obj.modifiedOn = new Date(cursor.getLong(6));

                // cache the model object
                userCache.addUser(obj);
            } finally {
                cursor.close();
                if (closeOnExit) {
                    db.close();
                    DatabaseManager.databaseLock.unlock();
                }
            }

            return obj;
        } else {
            cursor.close();

            if (closeOnExit) {
                db.close();
                DatabaseManager.databaseLock.unlock();
            }

            return null;
        }
    }

    /**
     * Saves a user in the persistent store. Also caches the object.
     * @param user the user to store
     */
    void saveUser(User user) {
        // The cache is updated before the write, so it holds the new object even if the insert
        // below fails.
        userCache.addUser(user);

        SQLiteOpenHelper helper = dbHelper.getHelper();
        // Taken before opening the database and released only after closing it, so helper access
        // stays serialized with the other lock holders.
        Lock lock = DatabaseManager.databaseLock;
        lock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("id", user.id);
            values.put("name", user.name);
            values.put("dialCode", user.dialCode);
            values.put("mobile", user.mobile);
            values.put("email", user.email);
            values.put("hideContact", user.hideContact ? 1 : 0);
            values.put("gender", user.gender);
            // Throws if modifiedOn is null; the column holds epoch milliseconds.
            values.put("modifiedOn", user.modifiedOn.getTime());
            // CONFLICT_REPLACE turns a save of an existing id into an overwrite instead of a
            // failure.
            db.insertWithOnConflict("Users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Inserts a list of user objects into the persistent store.
     * Same keys will replace the older versions.
     * Also updates the cache.
     * @param db the writable database
     * @param users list of users to be saved
     */
    void insertUsers(SQLiteDatabase db, List<User> users) {
        // cache model objects
        userCache.addUsers(users);

        // Compiled once and reused for every user; bindings are cleared after each row so no value
        // carries over.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE into Users" +
                " (id, name, dialCode, mobile, email, hideContact, gender, modifiedOn)" +
                " values (?, ?, ?, ?, ?, ?, ?, ?);");
        for (User u : users) {
            statement.bindLong(1, u.id);
            // bindString rejects null, so name must be set; mobile and email below may be null and
            // are bound as SQL NULL.
            statement.bindString(2, u.name);
            statement.bindLong(3, u.dialCode);
            String s = u.mobile;
            if (s != null) {
                statement.bindString(4, s);
            } else {
                statement.bindNull(4);
            }
            s = u.email;
            if (s != null) {
                statement.bindString(5, s);
            } else {
                statement.bindNull(5);
            }
            statement.bindLong(6, u.hideContact ? 1 : 0);
            statement.bindLong(7, u.gender);
            // A null modifiedOn here throws and leaves earlier rows of the list already written.
            statement.bindLong(8, u.modifiedOn.getTime());

            statement.executeInsert();
            statement.clearBindings();
        }
    }

    /**
     * Retrieves the username for a given user id.
     * First looks at the locally stored users.
     * If not found there, then does an network call.
     * @param tracker the API request tracker
     * @param userId id of the user to be fetched
     * @param callback callback to receive the fetched name
     */
    void fetchUserName(RequestTracker tracker, long userId, TaskCallback<String> callback) {
        // A local hit answers synchronously on the calling thread; a miss answers later from the
        // network callback.
        User u = getUser(userId);
        if (u != null) {
            // Both update and success are sent with the same name, in this order, on either path.
            callback.update(u.name);
            callback.success(u.name);
            return;
        }

        // user is not found in local store
        // get user info from server
        Call<ShallowReference> call = tracker.retrofit.create(UserApi.class).getUserName(userId);
        // Constructing the callback is what starts the request; no reference is kept.
        new ApiCallback<ShallowReference>(call, tracker, null) {
            @Override
            public void onError(int errorCode, String errorTitle) {
                // Failure is reported through both fail and warn.
                callback.fail(errorCode, errorTitle);
                callback.warn(errorCode, errorTitle);
            }

            @Override
            public void onSuccess(ShallowReference result) {
                callback.update(result.name);
                callback.success(result.name);
            }
        };
    }

    /**
     * Deletes all users.
     * @param db the writable database
     */
    public void deleteAll(SQLiteDatabase db) {
        db.delete("Users", null, null);
    }
}

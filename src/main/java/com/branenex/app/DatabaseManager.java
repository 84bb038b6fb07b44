/*
 * Keeps the app's local SQLite data and the process-wide SocietyDataCache in step. Table helpers
 * are created lazily and each receives this manager, so they share one DatabaseHelper and one
 * lock. Every database access here takes the static databaseLock, opens the database, and closes
 * it again before releasing the lock. The current user is read from the cache first and falls back
 * to the CurrentUser table; saving writes to both. Per-society change tags live only in the cache,
 * where applyChange and fetchSocietyData update them and rebuildAll wipes them along with the
 * tables.
 */
package com.branenex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branenex.model.SocietyDataChangeInfo;
import com.branenex.model.SocietyDataChanged;
import com.branenex.model.User;

import app.api.ApiCallback;
import app.api.ProgressHost;
import app.api.SocietyApi;
import app.callback.TaskCallback;

import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Call;

/**
 * Access to the local SQLite database and the cached society data.
 */
class DatabaseManager {

    /**
     * Static, so it serializes database work across every DatabaseManager instance, not only this
     * one.
     */
    static final Lock databaseLock = new ReentrantLock();
    private final SocietyDataCache cache;
    private final DatabaseHelper helper;
    private UserDao userTable;
    private BuildingRepository buildingTable;
    private SocietyRepository societyTable;
    private MemberRepository memberTable;
    private ChangeTagManager changeTagTable;
    private ApartmentRepository apartmentTable;
    private BillScheduleRepository paymentTable;
    private ParkingSlotRepository parkingTable;
    private ChatDao chatTable;
    /**
     * Set by close() before it waits for the lock, and never reset to false in this class.
     */
    boolean closed;

    DatabaseManager(Context context) {
        this.cache = SocietyDataCache.getInstance();
        this.helper = new DatabaseHelper(context);
    }

    /**
     * Touches no table; it only resets the shared cache with false, where rebuildAll passes true.
     */
    void disableSync() {
        this.cache.reset(false);
    }

    /**
     * The flag is raised first, then the lock is awaited, so the helper is closed only after any
     * locked database operation in progress has finished.
     */
    void close() {
        this.closed = true;
        databaseLock.lock();
        try {
            this.helper.close();
        } finally {
            databaseLock.unlock();
        }
    }

    /**
     * Copies the update's changeTag into the one field of the cached change info that matches its
     * changeType. For example, a Building update replaces only the building tag. If the society
     * has no cached change info, the update is dropped. Types not listed are ignored.
     */
    void applyChange(SocietyDataChanged update) {
        SocietyDataChangeInfo changeInfo = this.cache.getChangeInfo(update.societyId);
        if (changeInfo != null) {
            switch (update.changeType) {
                case Apartment:
                    changeInfo.setApartmentChangeTag(update.changeTag);
                    break;
                case Building:
                    changeInfo.setBuildingChangeTag(update.changeTag);
                    break;
                case Members:
                    changeInfo.setMemberChangeTag(update.changeTag);
                    break;
                case ChatGroup:
                    changeInfo.setChatGroupChangeTag(update.changeTag);
                    break;
                case PaymentSchedule:
                    changeInfo.setPaymentScheduleChangeTag(update.changeTag);
                    break;
                case ParkingSlot:
                    changeInfo.setParkingChangeTag(update.changeTag);
                    break;
                case SocietyGroup:
                    changeInfo.setSocietyGroupChangeTag(update.changeTag);
                    break;
                case Facility:
                    changeInfo.setFacilityChangeTag(update.changeTag);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Like the other table getters, it builds its repository on the first call and returns the
     * same instance afterwards, passing this manager so the repository uses the same helper and
     * lock.
     */
    ApartmentRepository getApartmentTable() {
        if (this.apartmentTable == null) {
            this.apartmentTable = new ApartmentRepository(this);
        }
        return this.apartmentTable;
    }

    BillScheduleRepository getPaymentTable() {
        if (this.paymentTable == null) {
            this.paymentTable = new BillScheduleRepository(this);
        }
        return this.paymentTable;
    }

    ChangeTagManager getChangeTagTable() {
        if (this.changeTagTable == null) {
            this.changeTagTable = new ChangeTagManager(this);
        }
        return this.changeTagTable;
    }

    ChatDao getChatTable() {
        if (this.chatTable == null) {
            this.chatTable = new ChatDao(this);
        }
        return this.chatTable;
    }

    /**
     * Answers from the cache when it holds a user. Otherwise it reads the first CurrentUser row
     * under the lock, builds a User, caches it and returns it. An empty table returns null, and
     * because null is not cached, the next call queries again.
     */
    User loadCurrentUser() {
        User user = this.cache.getCurrentUser();
        if (user != null) {
            return user;
        }
        DatabaseHelper databaseHelper = getHelper();
        SQLiteDatabase db;
        Cursor cursor;
        databaseLock.lock();
        try {
            db = databaseHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM CurrentUser", null);
            try {
                if (cursor.moveToFirst()) {
                    User currentUser = new User();
                    currentUser.id = cursor.getLong(cursor.getColumnIndex("id"));
                    currentUser.dialCode = cursor.getInt(cursor.getColumnIndex("dialCode"));
                    currentUser.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
                    currentUser.email = cursor.getString(cursor.getColumnIndex("email"));
                    currentUser.loginId = cursor.getString(cursor.getColumnIndex("loginId"));
                    currentUser.name = cursor.getString(cursor.getColumnIndex("name"));
                    // Stored as 1 or 0; any value other than 1 reads as false.
                    currentUser.hideContact = cursor.getInt(cursor.getColumnIndex("hideContact")) == 1;
                    currentUser.gender = cursor.getInt(cursor.getColumnIndex("gender"));
                    // Stored as epoch milliseconds by saveCurrentUser.
                    currentUser.modifiedOn = new Date(cursor.getLong(cursor.getColumnIndex("modifiedOn")));
                    this.cache.setCurrentUser(currentUser);
                    return currentUser;
                }
                return null;
            } finally {
                // Runs on both return paths, so the cursor and the database are closed before the
                // lock is released.
                cursor.close();
                db.close();
            }
        } finally {
            databaseLock.unlock();
        }
    }

    DatabaseHelper getHelper() {
        return this.helper;
    }

    ParkingSlotRepository getParkingTable() {
        if (this.parkingTable == null) {
            this.parkingTable = new ParkingSlotRepository(this);
        }
        return this.parkingTable;
    }

    BuildingRepository getBuildingTable() {
        if (this.buildingTable == null) {
            this.buildingTable = new BuildingRepository(this);
        }
        return this.buildingTable;
    }

    SocietyRepository getSocietyTable() {
        if (this.societyTable == null) {
            this.societyTable = new SocietyRepository(this);
        }
        return this.societyTable;
    }

    MemberRepository getMemberTable() {
        if (this.memberTable == null) {
            this.memberTable = new MemberRepository(this);
        }
        return this.memberTable;
    }

    UserDao getUserTable() {
        if (this.userTable == null) {
            this.userTable = new UserDao(this);
        }
        return this.userTable;
    }

    /**
     * True only when the shared cache holds change info for this society id.
     */
    boolean isCached(long societyId) {
        return this.cache.hasChangeInfo(societyId);
    }

    /**
     * Asks the server for the society's change info, passing null as the second argument. On
     * success the result is stored in the cache under societyId before callback.success runs. On
     * error the code and message go to callback.fail and the cache stays unchanged.
     */
    void fetchSocietyData(ProgressHost activity, long societyId, TaskCallback<SocietyDataChangeInfo> callback) {
        Call<SocietyDataChangeInfo> call = activity.initState().loadingDialog.createService(SocietyApi.class).getDataChanges(societyId, null);
        new ApiCallback<SocietyDataChangeInfo>(call, activity.initState(), null) {
            @Override
            public void onSuccess(SocietyDataChangeInfo value) {
                DatabaseManager.this.cache.setChangeInfo(societyId, value);
                callback.success(value);
            }

            @Override
            public void onError(int code, String message) {
                callback.fail(code, message);
            }
        };
    }

    /**
     * Every deletion runs in one transaction. If any step throws, endTransaction runs without
     * setTransactionSuccessful and rolls all of them back. In that case the exception also skips
     * the cache reset that follows.
     */
    void rebuildAll() {
        DatabaseHelper databaseHelper = getHelper();
        databaseLock.lock();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                getUserTable().deleteAll(db);
                getBuildingTable().clearBuildings(db);
                getChangeTagTable().clearTags(db);
                getParkingTable().clearSlots(db);
                getChatTable().clearGroupTables(db);
                getSocietyTable().deleteAllGroups(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        } finally {
            databaseLock.unlock();
        }
        // Runs after the lock is released and only once the transaction has committed.
        this.cache.reset(true);
    }

    /**
     * Updates memory only; nothing is written to the database.
     */
    void cacheSociety(long societyId, SocietyDataChangeInfo conditionInfo) {
        this.cache.setChangeInfo(societyId, conditionInfo);

    }

    /**
     * The cache is updated before the database write, so it holds the new value even if the write
     * throws. The table is cleared and then given at most one row, so null simply removes the
     * stored user. A null loginId is replaced in the caller's own object. modifiedOn must be
     * non-null, or getTime throws.
     */
    void saveCurrentUser(User value) {
        this.cache.setCurrentUser(value);
        DatabaseHelper databaseHelper = getHelper();
        databaseLock.lock();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            try {
                db.execSQL("DELETE FROM CurrentUser");
                if (value != null) {
                    if (value.loginId == null) {
                        value.loginId = "";
                    }
                    ContentValues values = new ContentValues();
                    values.put("id", value.id);
                    values.put("name", value.name);
                    values.put("dialCode", value.dialCode);
                    values.put("mobile", value.mobile);
                    values.put("email", value.email);
                    values.put("loginId", value.loginId);
                    values.put("hideContact", value.hideContact ? 1 : 0);
                    values.put("gender", value.gender);
                    values.put("modifiedOn", value.modifiedOn.getTime());
                    db.insert("CurrentUser", null, values);
                }
            } finally {
                db.close();
            }
        } finally {
            databaseLock.unlock();
        }
    }
}

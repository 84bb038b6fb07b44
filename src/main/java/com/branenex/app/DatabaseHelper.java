/*
 * Creates and migrates the app's local SQLite store of users, society structure, chat messages and
 * notification state. SQLiteOpenHelper calls onCreate for a new database file, which builds the
 * full current schema, and onUpgrade when the stored version is below the one passed to the
 * constructor. onUpgrade first clears the HTTP cache, then walks each intermediate version in
 * order under DatabaseManager.databaseLock and applies only the steps keyed to that version, so
 * one upgrade can span many versions.
 */
package com.branenex.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.api.ApiSession;

import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept for onUpgrade, which needs a Context to clear the HTTP cache.
     */
    private final Context context;

    public DatabaseHelper(Context context) {
        // Database file name and schema version; raising the version makes SQLiteOpenHelper run
        // onUpgrade on existing installs, so a matching step goes there, while new tables also go
        // into onCreate because a fresh install never runs onUpgrade.
        super(context, "Branenex.db", null, 125);
        this.context=context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so onCreate does not fail on a database that already
        // holds some of these tables or indexes.
        db.execSQL("CREATE TABLE IF NOT EXISTS Users(id INTEGER PRIMARY KEY, name TEXT, email TEXT, dialCode INTEGER, mobile TEXT, hideContact INTEGER, gender INTEGER, modifiedOn INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS CurrentUser(id INTEGER, name TEXT, email TEXT, loginId TEXT, dialCode INTEGER, mobile TEXT, hideContact INTEGER, gender INTEGER, modifiedOn INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ParkingSlots(id INTEGER PRIMARY KEY, societyId INTEGER, apartmentId INTEGER, slotNo TEXT, areaSquareInch INTEGER, latitude REAL, longitude REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ParkingSlotsIndex ON ParkingSlots(societyId)");
        db.execSQL("CREATE TABLE IF NOT EXISTS SocietyBuildings(id INTEGER PRIMARY KEY, societyId INTEGER, buildingNumber INTEGER, floors INTEGER, name TEXT, shortName TEXT, modifiedDate INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS SocietyBuildingsIndex ON SocietyBuildings(societyId)");
        db.execSQL("CREATE TABLE IF NOT EXISTS NotificationFilter(targetId INTEGER, targetType TEXT, muteTill INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Society(id INTEGER, name TEXT, uniqueName TEXT, chatGroup INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS UnreadNotifications(targetId INTEGER, chatId INTEGER, groupId INTEGER, message TEXT, addedTime INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ChangeTags(societyId INTEGER, tagKey TEXT, tagValue INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatGroups(chatGroupId INTEGER, societyId INTEGER, title TEXT, description TEXT, needSubscribe INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ChatGroupsIndex ON ChatGroups(societyId)");
        db.execSQL("CREATE TABLE IF NOT EXISTS SocietyGroups(groupId INTEGER, societyId INTEGER, name TEXT, chatGroupId INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS SocietyGroupsIndex ON SocietyGroups(societyId)");
        db.execSQL("CREATE TABLE IF NOT EXISTS SocietyGroupMember(id INTEGER, groupId INTEGER, societyId INTEGER, admin INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS SocietyGroupMemberIndex ON SocietyGroupMember(groupId)");
        // fileType has no declared type, so SQLite gives it no type affinity and stores each value
        // as given.
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatMessage(id INTEGER PRIMARY KEY, groupId INTEGER, societyId INTEGER, message TEXT, addedByName TEXT, addedById INTEGER, addedDate INTEGER, fileId INTEGER, thumbnailId INTEGER, fileName TEXT, fileType, fileSize INTEGER, parentId INTEGER, parentMessage TEXT, parentUser TEXT, threadId INTEGER,hasContact INTEGER, deletedBy INTEGER, lang TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatDeleted(id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatContact(id INTEGER PRIMARY KEY, messageId INTEGER, displayName TEXT, company TEXT, type TEXT, contact TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS ChatMessageIndex ON ChatMessage(groupId)");
        // Composite key: one unread count row per group and society pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS UnreadChatCount(groupId INTEGER, societyId INTEGER, messageCount INTEGER, PRIMARY KEY(groupId, societyId))");
        db.execSQL("CREATE TABLE IF NOT EXISTS ChatLastSync(groupId INTEGER PRIMARY KEY, chatId INTEGER)");
    }

    /**
     * Steps run in version order from oldVersion+1 to newVersion, and versions with no branch
     * change nothing; upgrading from 80 to 92 runs the steps for 81, 83, 88 and 92 in that order.
     * Each branch ends with continue so only one branch handles a version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The session's HTTP cache is cleared before any schema step runs.
        ApiSession.clearHttpCache(context);
        // Held across every step, so code that takes the same lock waits until the schema matches
        // the new version.
        DatabaseManager.databaseLock.lock();
        for(int i=oldVersion+1;i<=newVersion;i++) {
            if(i==50) {
                db.execSQL("ALTER TABLE Apartment ADD uniqueName TEXT");
                continue;
            }
            if(i==51) {
                // Added columns start as NULL, so the UPDATE statements below give every existing
                // row a fixed value.
                db.execSQL("ALTER TABLE PaymentScheduleItem ADD applyGST INTEGER");
                db.execSQL("ALTER TABLE PaymentScheduleItem ADD cgstCharges TEXT");
                db.execSQL("ALTER TABLE PaymentScheduleItem ADD sgstCharges TEXT");
                db.execSQL("ALTER TABLE SocietyFacility ADD applyGST INTEGER");
                db.execSQL("ALTER TABLE SocietyFacility ADD cgstCharges TEXT");
                db.execSQL("ALTER TABLE SocietyFacility ADD sgstCharges TEXT");
                db.execSQL("ALTER TABLE SocietyFacility ADD ledgerId INTEGER");
                db.execSQL("UPDATE PaymentScheduleItem SET applyGST=0");
                db.execSQL("UPDATE PaymentScheduleItem SET cgstCharges='9.00'");
                db.execSQL("UPDATE PaymentScheduleItem SET sgstCharges='9.00'");
                db.execSQL("UPDATE SocietyFacility SET applyGST=0");
                db.execSQL("UPDATE SocietyFacility SET cgstCharges='9.00'");
                db.execSQL("UPDATE SocietyFacility SET sgstCharges='9.00'");
                db.execSQL("UPDATE SocietyFacility SET ledgerId=0");
                continue;
            }
            if(i==55) {
                // ChatMessage is rebuilt by copying its rows into ChatMessage_1, dropping and
                // recreating ChatMessage with exactly the listed columns, copying the rows back
                // and dropping the copy; any column outside the list is lost with the old table.
                db.execSQL("CREATE TABLE IF NOT EXISTS ChatMessage_1(id INTEGER PRIMARY KEY, groupId INTEGER, societyId INTEGER, message TEXT, addedByName TEXT, addedById INTEGER, addedDate INTEGER, fileId INTEGER, thumbnailId INTEGER, fileName TEXT, fileType, fileSize INTEGER, parentId INTEGER, threadId INTEGER,hasContact INTEGER)");
                db.execSQL("INSERT INTO ChatMessage_1(id, groupId, societyId,message, addedByName, addedById, addedDate, fileId, thumbnailId,fileName, fileType, fileSize, parentId, threadId, hasContact) SELECT id, groupId, societyId, message, addedByName, addedById, addedDate,fileId, thumbnailId,fileName, fileType, fileSize, parentId, threadId, hasContact FROM ChatMessage");
                db.execSQL("DROP TABLE ChatMessage");
                db.execSQL("CREATE TABLE IF NOT EXISTS ChatMessage(id INTEGER PRIMARY KEY, groupId INTEGER, societyId INTEGER, message TEXT, addedByName TEXT, addedById INTEGER, addedDate INTEGER, fileId INTEGER, thumbnailId INTEGER, fileName TEXT, fileType, fileSize INTEGER, parentId INTEGER, threadId INTEGER,hasContact INTEGER)");
                db.execSQL("INSERT INTO ChatMessage(id, groupId, societyId,message, addedByName, addedById, addedDate, fileId, thumbnailId,fileName, fileType, fileSize, parentId, threadId, hasContact) SELECT id, groupId, societyId, message, addedByName, addedById, addedDate,fileId, thumbnailId,fileName, fileType, fileSize, parentId, threadId, hasContact FROM ChatMessage_1");
                db.execSQL("DROP TABLE ChatMessage_1");
                continue;
            }
            if(i==57) {
                // Existing notices get published=1 instead of NULL.
                db.execSQL("ALTER TABLE SocietyNotice ADD published INTEGER");
                db.execSQL("UPDATE SocietyNotice SET published=1");
                continue;
            }
            if(i==64) {
                // DROP without IF EXISTS fails when the object is missing, so this and the later
                // drop steps require those objects to exist; each index is dropped before its
                // table.
                db.execSQL("DROP INDEX SocietyMemberIndex");
                db.execSQL("DROP TABLE SocietyMembers");
                continue;
            }
            if(i==68) {
                db.execSQL("DROP INDEX PaymentSchedulesIndex");
                db.execSQL("DROP TABLE PaymentScheduleItem");
                db.execSQL("DROP TABLE PaymentSchedules");
                db.execSQL("DROP INDEX ApartmentIndex");
                db.execSQL("DROP TABLE Apartment");
                continue;
            }
            if(i==70) {
                db.execSQL("DROP TABLE SocietyNotice");
                // Existing Users and CurrentUser rows get gender 0 instead of NULL.
                db.execSQL("ALTER TABLE Users ADD gender INTEGER");
                db.execSQL("ALTER TABLE CurrentUser ADD gender INTEGER");
                db.execSQL("UPDATE Users SET gender=0");
                db.execSQL("UPDATE CurrentUser SET gender=0");
                continue;
            }
            if(i==78) {
                db.execSQL("DROP TABLE SocietyFacility");
                continue;
            }
            if(i==81) {
                db.execSQL("ALTER TABLE Users ADD modifiedOn INTEGER");
                // Stamps every existing user with the upgrade time in milliseconds since the
                // epoch, so all migrated rows share one modifiedOn value.
                db.execSQL("UPDATE Users SET modifiedOn="+ new Date().getTime());
                continue;
            }
            if(i==83) {
                db.execSQL("ALTER TABLE UnreadNotifications ADD chatId INTEGER");
                db.execSQL("ALTER TABLE ChatMessage ADD deletedBy INTEGER");
                // IF NOT EXISTS keeps this step from failing where ChatDeleted is already present.
                db.execSQL("CREATE TABLE IF NOT EXISTS ChatDeleted(id INTEGER PRIMARY KEY)");
                continue;
            }
            if(i==88) {
                db.execSQL("ALTER TABLE CurrentUser ADD modifiedOn INTEGER");
                db.execSQL("UPDATE CurrentUser SET modifiedOn="+ new Date().getTime());
                continue;
            }
            if(i==92) {
                db.execSQL("CREATE TABLE IF NOT EXISTS ChatLastSync(groupId INTEGER PRIMARY KEY, chatId INTEGER)");
                db.execSQL("ALTER TABLE ChatMessage ADD lang TEXT");
                continue;
            }
            if(i==108) {
                db.execSQL("ALTER TABLE CurrentUser ADD loginId TEXT");
                // Existing CurrentUser rows get an empty loginId instead of NULL.
                db.execSQL("UPDATE CurrentUser SET loginId=''");
                continue;
            }
            if(i==110) {
                // Has no continue, which changes nothing because no later branch can match the
                // same version.
                db.execSQL("ALTER TABLE UnreadNotifications ADD groupId INTEGER");
            }
        }
        // Released once the loop has run every step.
        DatabaseManager.databaseLock.unlock();
    }
}

/*
 * Stores chat groups, messages, unread counts and per-group sync points in SQLite, and fills them
 * from the server through ChatService calls wrapped in ApiCallback. Each method that opens a
 * connection takes it from DatabaseManager's helper while holding the shared databaseLock, and
 * closes it in a finally block, so no connection outlives a call. Server callbacks run
 * storeMessages, saveLastSync or replaceGroups before passing results on, so a caller that reads
 * the tables in update or success sees the new rows. Group lists also pass through the
 * SocietyDataCache singleton, which getGroups checks before the table.
 */
package com.branenex.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import androidx.collection.LongSparseArray;

import com.branenex.model.ChatContact;
import com.branenex.model.ChatGroup;
import com.branenex.model.ChatMessage;

import app.api.ApiCallback;
import app.api.ChatService;
import app.api.RequestTracker;
import app.callback.TaskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit2.Call;

/**
 * Chat data in the local database: the ChatGroups, ChatMessage, ChatContact, ChatDeleted,
 * UnreadChatCount and ChatLastSync tables, kept in step with the chat endpoints of the server.
 * Every access holds DatabaseManager.databaseLock and closes the database afterwards.
 */
class ChatDao {
    /**
     * Number of messages asked for, and read from the local table, per page.
     */
    static final int pageSize = 30;

    /**
     * Source of the SQLiteOpenHelper; every method asks it for a fresh readable or writable
     * database and closes that database when done.
     */
    private final DatabaseManager database;
    /**
     * Process-wide cache of group lists, shared with other code, read and updated by getGroups,
     * fetchGroups and createGroup.
     */
    private final SocietyDataCache cache = SocietyDataCache.getInstance();

    ChatDao(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Result of a sync: the messages that were new on the server, oldest first, and how many of
     * them there were, which the chat screen treats as unread.
     */
    static class MessageSyncResult {
        /**
         * Grows across the pages of one sync, since syncFrom passes the same result object to each
         * recursive call.
         */
        List<ChatMessage> messages = new ArrayList<>();
        /**
         * Set to messages.size() after every page, so after the last page it counts every new
         * message; e.g. pages of 30 and 12 give 42.
         */
        int count;
    }

    /**
     * Unread message counts of the society's chat groups, keyed by group id.
     */
    LongSparseArray<Integer> queryUnreadCounts(long societyId) {
        // A group without a row in UnreadChatCount is absent from the result, not present with
        // zero.
        LongSparseArray<Integer> counts = new LongSparseArray<>();
        SQLiteOpenHelper helper = database.getHelper();
        // Taken before the helper opens the database, so no other access can close the connection
        // while this query runs.
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT groupId, messageCount FROM UnreadChatCount WHERE societyId=?",
                new String[]{String.valueOf(societyId)});
        try {
            while (c.moveToNext()) {
                // Column 0 is groupId and column 1 is messageCount, in the order of the SELECT.
                counts.put(c.getLong(0), c.getInt(1));
            }
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
        return counts;
    }

    /**
     * Adds one to the group's unread count, first creating the row at zero when none exists.
     */
    void incrementUnreadCount(long groupId, long societyId) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Gives a missing row a count of 0, so the update below always has a row to raise.
            // When the pair already has a row and the conflict keeps it, a new group ends at 1 and
            // one at 4 ends at 5.
            db.execSQL("INSERT OR IGNORE INTO UnreadChatCount(groupId, societyId, messageCount) VALUES (?, ?, 0)",
                    new Object[]{groupId, societyId});
            db.execSQL("UPDATE UnreadChatCount SET messageCount=messageCount+1 WHERE groupId=? AND societyId=?",
                    new Object[]{groupId, societyId});
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Sets the group's unread count to zero, as its messages are being read.
     */
    void initUnreadCount(long groupId, long societyId) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // REPLACE writes the zero whether or not a row exists, so this also creates the row
            // for a group that was never counted.
            db.execSQL("INSERT OR REPLACE INTO UnreadChatCount(groupId, societyId, messageCount) VALUES (?, ?, 0)",
                    new Object[]{groupId, societyId});
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Deleted messages count as existing too, because deleteMessage keeps their row.
     */
    boolean messageExists(long messageId) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT id FROM ChatMessage WHERE id=?", new String[]{String.valueOf(messageId)});
        try {
            // moveToFirst is false on an empty cursor, so no matching row gives false.
            return c.moveToFirst();
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Stores the message, replacing a row with the same id, together with its shared contacts.
     */
    void insertMessage(ChatMessage message) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // The transaction keeps the message row and its contacts together: a failure in
            // writeMessage rolls back both.
            db.beginTransaction();
            writeMessage(db, message);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Keeps the row of a deleted message with the text and deletedBy it now carries, drops its
     * file and contacts, and records its id in ChatDeleted.
     */
    void deleteMessage(ChatMessage message) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            // Only these columns change; id, group, author, date and thread stay as stored.
            ContentValues cv = new ContentValues();
            cv.put("message", message.message);
            cv.put("fileId", 0);
            cv.put("thumbnailId", 0);
            cv.putNull("fileName");
            cv.put("hasContact", 0);
            cv.put("deletedBy", message.deletedBy);
            // Updates nothing when the message was never stored, but the id is still recorded in
            // ChatDeleted below.
            db.update("ChatMessage", cv, "id=?", new String[]{String.valueOf(message.id)});
            // The contacts go together with the file, matching hasContact set to 0 above, so
            // readMessages will not look for them.
            db.delete("ChatContact", "messageId=?", new String[]{String.valueOf(message.id)});
            db.execSQL("INSERT OR REPLACE INTO ChatDeleted(id) VALUES (?)", new Object[]{message.id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Removes every stored message of the society, with their contacts, sync points and unread
     * counts.
     */
    void deleteSocietyMessages(long societyId) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            String[] args = {String.valueOf(societyId)};
            db.beginTransaction();
            // Contacts are removed before their messages because the subquery finds them through
            // the society's ChatMessage rows.
            db.delete("ChatContact", "messageId IN (SELECT id FROM ChatMessage WHERE societyId=?)", args);
            // Also runs before the ChatMessage delete, since it finds the society's groups only
            // through their stored messages; a group with no stored message keeps its sync point.
            db.delete("ChatLastSync", "groupId IN (SELECT groupId FROM ChatMessage WHERE societyId=?)", args);
            db.delete("ChatMessage", "societyId=?", args);
            // ChatGroups rows stay in place; only deleteGroup and clearGroupTables remove them.
            db.delete("UnreadChatCount", "societyId=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Removes a chat group and everything stored for it.
     */
    void deleteGroup(long groupId) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            String[] args = {String.valueOf(groupId)};
            db.beginTransaction();
            db.delete("ChatGroups", "chatGroupId=?", args);
            // Runs before the ChatMessage delete so the subquery still finds the group's message
            // ids.
            db.delete("ChatContact", "messageId IN (SELECT id FROM ChatMessage WHERE groupId=?)", args);
            db.delete("ChatMessage", "groupId=?", args);
            db.delete("UnreadChatCount", "groupId=?", args);
            db.delete("ChatLastSync", "groupId=?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Deletes the stored chat groups of all societies. The caller passes the database and manages
     * its lock.
     */
    void clearGroupTables(SQLiteDatabase db) {
        // No transaction, lock or close here, so the delete joins whatever the caller has open.
        db.delete("ChatGroups", null, null);
    }

    /**
     * The newest stored message of the group, or null when none is stored.
     */
    ChatMessage getLastMessage(long groupId) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            // readMessages sorts by id descending, so a limit of 1 yields the highest id, which is
            // taken as the newest message.
            List<ChatMessage> list = readMessages(db, "groupId=?", new String[]{String.valueOf(groupId)}, 1);
            return list.isEmpty() ? null : list.get(0);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Records that the group is stored completely up to the message chatId.
     */
    void saveLastSync(long groupId, long chatId) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Called by syncFrom after each stored page and by loadOlderMessages after the newest
            // page.
            db.execSQL("INSERT OR REPLACE INTO ChatLastSync(groupId, chatId) VALUES (?, ?)", new Object[]{groupId, chatId});
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Order of sources, as for the other society data: server when forced or when the change tags
     * report a change, then the memory cache, then the ChatGroups table, then the server.
     */
    void getGroups(RequestTracker tracker, final long societyId, boolean forceRefresh,
                   final TaskCallback<LongSparseArray<ChatGroup>> callback) {
        // A forced refresh or a reported change skips both the cache and the table and goes
        // straight to the server.
        if (forceRefresh || cache.hasChatGroupChanged(societyId)) {
            fetchGroups(tracker, societyId, callback);
            return;
        }
        LongSparseArray<ChatGroup> groups = cache.getChatGroups(societyId);
        // An empty cached array is treated like no cache and falls through to the table.
        if (groups != null && groups.size() > 0) {
            // update and then success is the order every callback in this class uses for results.
            callback.update(groups);
            callback.success(groups);
            return;
        }
        List<ChatGroup> stored = readGroups(societyId);
        // With no stored group nothing is known locally, so the server is asked; a society that
        // really has no groups is therefore fetched on every call.
        if (stored.isEmpty()) {
            fetchGroups(tracker, societyId, callback);
        } else {
            // The cache takes the list and hands back a LongSparseArray, which both callbacks
            // receive.
            cache.setChatGroups(societyId, stored);
            callback.update(cache.getChatGroups(societyId));
            callback.success(cache.getChatGroups(societyId));
        }
    }

    /**
     * Asks the server for the messages after the group's sync point, page after page, stores them
     * and moves the sync point to the newest one.
     */
    void syncNewMessages(final RequestTracker tracker, final long groupId,
                         final TaskCallback<MessageSyncResult> callback) {
        // readSyncMarker runs synchronously before the first request; each later page starts from
        // the id the previous page ended on.
        syncFrom(tracker, groupId, readSyncMarker(groupId), new MessageSyncResult(), callback);
    }

    /**
     * Loads the page of messages before beforeId (0: the newest page). A full page in the local
     * table goes to localCallback, oldest first. Otherwise the page is asked from the server,
     * stored, and handed to serverCallback: the newest page oldest first, older pages newest
     * first, as the server pages history backwards.
     */
    void loadOlderMessages(RequestTracker tracker, final long groupId, final long beforeId,
                           TaskCallback<List<ChatMessage>> localCallback,
                           final TaskCallback<List<ChatMessage>> serverCallback) {
        List<ChatMessage> local;
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            // A beforeId of 0 or less asks for the newest page, with no upper bound on id.
            if (beforeId > 0) {
                local = readMessages(db, "groupId=? AND id<?",
                        new String[]{String.valueOf(groupId), String.valueOf(beforeId)}, pageSize);
            } else {
                local = readMessages(db, "groupId=?", new String[]{String.valueOf(groupId)}, pageSize);
            }
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
        // Only a full local page is shown. With fewer stored rows, e.g. 12, none of them is shown:
        // the whole page is asked from the server, and writeMessage replaces matching rows by id.
        if (local.size() == pageSize) {
            // readMessages returns newest first; reversing gives oldest first.
            Collections.reverse(local);
            localCallback.update(local);
            localCallback.success(local);
            return;
        }
        // The final true flag differs from syncFrom, which passes false for its request after the
        // marker.
        Call<List<ChatMessage>> call = tracker.loadingDialog.createService(ChatService.class)
                .getChatMessages(groupId, beforeId, pageSize, true);
        new ApiCallback<List<ChatMessage>>(call, tracker, null) {
            @Override
            public void onSuccess(List<ChatMessage> messages) {
                List<ChatMessage> list = new ArrayList<>(messages);
                // Newest first, so list.get(0) below carries the highest id.
                Collections.sort(list, (a, b) -> Long.compare(b.id, a.id));
                storeMessages(list);
                if (beforeId <= 0) {
                    // The newest page reaches the end of the group, so it is the new sync point.
                    if (!list.isEmpty()) {
                        // E.g. a newest page with ids 71 to 100 sets the sync point to 100, so
                        // syncNewMessages later asks only for messages after 100.
                        saveLastSync(groupId, list.get(0).id);
                    }
                    Collections.reverse(list);
                }
                serverCallback.update(list);
                serverCallback.success(list);
            }

            @Override
            public void onError(int code, String message) {
                // Nothing is stored on error; the callback gets fail and then warn with the same
                // code and text.
                serverCallback.fail(code, message);
                serverCallback.warn(code, message);
            }
        };
    }

    /**
     * Requests one page after marker, stores it, moves the sync point, and calls itself for the
     * next page until a short page arrives; result gathers every page.
     */
    private void syncFrom(final RequestTracker tracker, final long groupId, final long marker,
                          final MessageSyncResult result, final TaskCallback<MessageSyncResult> callback) {
        Call<List<ChatMessage>> call = tracker.loadingDialog.createService(ChatService.class)
                .getChatMessages(groupId, marker, pageSize, false);
        new ApiCallback<List<ChatMessage>>(call, tracker, null) {
            @Override
            public void onSuccess(List<ChatMessage> messages) {
                List<ChatMessage> list = new ArrayList<>(messages);
                // Sorted oldest first so the last element has the highest id, which becomes the
                // next marker.
                Collections.sort(list, (a, b) -> Long.compare(a.id, b.id));
                storeMessages(list);
                // An empty page leaves both the marker and the stored sync point unchanged.
                long next = marker;
                if (!list.isEmpty()) {
                    next = list.get(list.size() - 1).id;
                    saveLastSync(groupId, next);
                }
                result.messages.addAll(list);
                result.count = result.messages.size();
                // A full page means more messages may follow the new marker.
                if (list.size() == pageSize && next > marker) {
                    // next > marker ends the loop if a full page brings no id above the marker,
                    // which would otherwise request the same page again. Example: from marker 100,
                    // ids 101 to 130 give next 130 and a second request; 12 more end the sync at
                    // 142 with count 42.
                    syncFrom(tracker, groupId, next, result, callback);
                } else {
                    callback.update(result);
                    callback.success(result);
                }
            }

            @Override
            public void onError(int code, String message) {
                // A failure on a later page gives the callback none of the pages already gathered,
                // though those pages are already stored and the sync point has moved.
                callback.fail(code, message);
                callback.warn(code, message);
            }
        };
    }

    /**
     * The group's sync point, or the newest stored message when none was recorded, or 0.
     */
    private long readSyncMarker(long groupId) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getReadableDatabase();
        String[] args = {String.valueOf(groupId)};
        // A recorded sync point wins over the stored messages.
        Cursor c = db.rawQuery("SELECT chatId FROM ChatLastSync WHERE groupId=?", args);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
            // The first cursor is closed before c is reused; the finally block closes the second
            // one.
            c.close();
            // Used when no sync point was saved, so syncing continues after the newest message
            // already stored.
            c = db.rawQuery("SELECT MAX(id) FROM ChatMessage WHERE groupId=?", args);
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * One transaction covers the whole page, so a failure stores none of it.
     */
    private void storeMessages(List<ChatMessage> messages) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            for (ChatMessage message : messages) {
                writeMessage(db, message);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * The caller owns the transaction; the message row and its contacts are rewritten together
     * inside it.
     */
    private void writeMessage(SQLiteDatabase db, ChatMessage m) {
        ContentValues cv = new ContentValues();
        cv.put("id", m.id);
        cv.put("groupId", m.groupId);
        cv.put("societyId", m.societyId);
        cv.put("message", m.message);
        cv.put("addedByName", m.addedByName);
        cv.put("addedById", m.addedBy);
        // A missing date is stored as 0, which readMessage turns back into null.
        cv.put("addedDate", m.addedDate != null ? m.addedDate.getTime() : 0);
        cv.put("fileId", m.fileId);
        cv.put("thumbnailId", m.thumbnailId);
        cv.put("fileName", m.fileName);
        cv.put("fileType", m.fileType);
        cv.put("fileSize", m.fileSize);
        cv.put("parentId", m.parentId);
        cv.put("threadId", m.threadId);
        // An empty contact list is stored like no contacts, so it reads back as null.
        boolean hasContact = m.contact != null && !m.contact.isEmpty();
        cv.put("hasContact", hasContact ? 1 : 0);
        cv.put("deletedBy", m.deletedBy);
        cv.put("lang", m.lang);
        // REPLACE overwrites a stored row with the same id, which is how repeated pages and
        // reloaded pages update existing messages.
        db.insertWithOnConflict("ChatMessage", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // Old contacts are dropped first, so a message whose contacts changed or vanished keeps
        // none of the previous ones.
        db.delete("ChatContact", "messageId=?", new String[]{String.valueOf(m.id)});
        if (hasContact) {
            for (ChatContact contact : m.contact) {
                ContentValues ccv = new ContentValues();
                // Contacts without a server id get a row id from SQLite.
                if (contact.id > 0) {
                    ccv.put("id", contact.id);
                }
                ccv.put("messageId", m.id);
                ccv.put("displayName", contact.displayName);
                ccv.put("company", contact.company);
                ccv.put("type", contact.type);
                ccv.put("contact", contact.contact);
                db.insertWithOnConflict("ChatContact", null, ccv, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }

    /**
     * Reads up to limit messages matching the selection, newest first. A reply gets its parent
     * from the table when the parent is stored.
     */
    private List<ChatMessage> readMessages(SQLiteDatabase db, String selection, String[] args, int limit) {
        List<ChatMessage> list = new ArrayList<>();
        // The limit is passed as text because SQLiteDatabase.query takes it as a string.
        Cursor c = db.query("ChatMessage", null, selection, args, null, null, "id DESC", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                list.add(readMessage(c));
            }
        } finally {
            c.close();
        }
        // Contacts and parents are read only after the list cursor is closed, with one query per
        // message, so at most one cursor is open at a time.
        for (ChatMessage m : list) {
            // A non-null list here comes from readMessage's hasContact flag and is still empty
            // until this read.
            if (m.contact != null) {
                m.contact = readContacts(db, m.id);
            }
            // A parent that was never stored leaves parentMessage unset; for a stored parent, its
            // own contacts and parent are not read, so its contact stays an empty list or null.
            if (m.parentId > 0) {
                Cursor p = db.query("ChatMessage", null, "id=?", new String[]{String.valueOf(m.parentId)},
                        null, null, null);
                try {
                    if (p.moveToFirst()) {
                        m.parentMessage = readMessage(p);
                    }
                } finally {
                    p.close();
                }
            }
        }
        return list;
    }

    private ChatMessage readMessage(Cursor c) {
        ChatMessage m = new ChatMessage();
        // Columns are found by name, so the column order of the table does not matter here.
        m.id = c.getLong(c.getColumnIndex("id"));
        m.groupId = c.getLong(c.getColumnIndex("groupId"));
        m.societyId = c.getLong(c.getColumnIndex("societyId"));
        m.message = c.getString(c.getColumnIndex("message"));
        m.addedByName = c.getString(c.getColumnIndex("addedByName"));
        m.addedBy = c.getLong(c.getColumnIndex("addedById"));
        long added = c.getLong(c.getColumnIndex("addedDate"));
        // 0 marks a missing date, as written by writeMessage.
        m.addedDate = added > 0 ? new Date(added) : null;
        m.fileId = c.getLong(c.getColumnIndex("fileId"));
        m.thumbnailId = c.getLong(c.getColumnIndex("thumbnailId"));
        m.fileName = c.getString(c.getColumnIndex("fileName"));
        m.fileType = c.getString(c.getColumnIndex("fileType"));
        m.fileSize = c.getLong(c.getColumnIndex("fileSize"));
        m.parentId = c.getLong(c.getColumnIndex("parentId"));
        m.threadId = c.getLong(c.getColumnIndex("threadId"));
        m.deletedBy = c.getLong(c.getColumnIndex("deletedBy"));
        m.lang = c.getString(c.getColumnIndex("lang"));
        // Marks a message whose contacts are read afterwards, once this cursor is done.
        m.contact = c.getInt(c.getColumnIndex("hasContact")) == 1 ? new ArrayList<>() : null;
        return m;
    }

    /**
     * Ordered by id; for contacts without a server id, that is the order in which SQLite assigned
     * their row ids.
     */
    private List<ChatContact> readContacts(SQLiteDatabase db, long messageId) {
        List<ChatContact> contacts = new ArrayList<>();
        Cursor c = db.query("ChatContact", null, "messageId=?", new String[]{String.valueOf(messageId)},
                null, null, "id");
        try {
            while (c.moveToNext()) {
                ChatContact contact = new ChatContact();
                contact.id = c.getLong(c.getColumnIndex("id"));
                contact.displayName = c.getString(c.getColumnIndex("displayName"));
                contact.company = c.getString(c.getColumnIndex("company"));
                contact.type = c.getString(c.getColumnIndex("type"));
                contact.contact = c.getString(c.getColumnIndex("contact"));
                contacts.add(contact);
            }
        } finally {
            c.close();
        }
        return contacts;
    }

    /**
     * On success the server list replaces the society's rows in ChatGroups and its entry in the
     * cache.
     */
    private void fetchGroups(RequestTracker tracker, final long societyId,
                             final TaskCallback<LongSparseArray<ChatGroup>> callback) {
        Call<List<ChatGroup>> call = tracker.loadingDialog.createService(ChatService.class).getChatGroups(societyId);
        new ApiCallback<List<ChatGroup>>(call, tracker, null) {
            @Override
            public void onSuccess(List<ChatGroup> groups) {
                // Cache, table and change tag are updated before the callbacks run.
                cache.setChatGroups(societyId, groups);
                replaceGroups(societyId, groups);
                // Runs only after the new groups are in the cache and the table.
                database.getChangeTagTable().markChatGroupChanged(societyId);
                callback.update(cache.getChatGroups(societyId));
                callback.success(cache.getChatGroups(societyId));
            }

            @Override
            public void onError(int code, String message) {
                // Cache and table stay as they were.
                callback.fail(code, message);
                callback.warn(code, message);
            }
        };
    }

    /**
     * Sends a new chat group to the server. The saved group is added to the society's cached groups,
     * when they are cached, and to the ChatGroups table before the callbacks run.
     */
    void createGroup(RequestTracker tracker, ChatGroup group, final long societyId,
                     final TaskCallback<ChatGroup> callback) {
        // The server's reply is the group as saved, whose id is the key that the cache and the
        // table use.
        Call<ChatGroup> call = tracker.loadingDialog.createService(ChatService.class).updateChatGroup(group, societyId);
        new ApiCallback<ChatGroup>(call, tracker, null) {
            @Override
            public void onSuccess(ChatGroup saved) {
                LongSparseArray<ChatGroup> groups = cache.getChatGroups(societyId);
                // When the society's groups are not cached, only the table receives the new group.
                if (groups != null) {
                    groups.put(saved.id, saved);
                }
                insertGroup(societyId, saved);
                callback.update(saved);
                callback.success(saved);
            }

            @Override
            public void onError(int code, String message) {
                callback.fail(code, message);
                callback.warn(code, message);
            }
        };
    }

    /**
     * A plain insert, so the row is added rather than merged with an existing one.
     */
    private void insertGroup(long societyId, ChatGroup g) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("chatGroupId", g.id);
            values.put("societyId", societyId);
            values.put("title", g.title);
            values.put("description", g.description);
            values.put("needSubscribe", g.needSubscribe ? 1 : 0);
            db.insert("ChatGroups", null, values);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Deletes and refills the society's rows in one transaction, so a failure keeps the old rows.
     */
    private void replaceGroups(long societyId, List<ChatGroup> groups) {
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete("ChatGroups", "societyId=?", new String[]{String.valueOf(societyId)});
            // Compiled once and rebound for each group instead of building ContentValues per row.
            SQLiteStatement ins = db.compileStatement(
                    "INSERT INTO ChatGroups(chatGroupId, societyId, title, description, needSubscribe) VALUES (?, ?, ?, ?, ?)");
            for (ChatGroup g : groups) {
                ins.bindLong(1, g.id);
                ins.bindLong(2, societyId);
                // bindString does not take null, so a missing title or description is bound as
                // NULL.
                if (g.title != null) ins.bindString(3, g.title); else ins.bindNull(3);
                if (g.description != null) ins.bindString(4, g.description); else ins.bindNull(4);
                ins.bindLong(5, g.needSubscribe ? 1 : 0);
                ins.executeInsert();
                // Clears the bindings so that no value of this group carries into the next one.
                ins.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    /**
     * Reads the society's stored groups; an empty result sends getGroups to the server.
     */
    private List<ChatGroup> readGroups(long societyId) {
        List<ChatGroup> groups = new ArrayList<>();
        SQLiteOpenHelper helper = database.getHelper();
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT chatGroupId, title, description, needSubscribe FROM ChatGroups WHERE societyId=?",
                new String[]{String.valueOf(societyId)});
        try {
            while (c.moveToNext()) {
                ChatGroup g = new ChatGroup();
                // Columns are read by position, in the order of the SELECT.
                g.id = c.getLong(0);
                // societyId is not selected; it is taken from the query's argument.
                g.societyId = societyId;
                g.title = c.getString(1);
                g.description = c.getString(2);
                // Stored as 1 or 0 by insertGroup and replaceGroups.
                g.needSubscribe = c.getInt(3) == 1;
                groups.add(g);
            }
        } finally {
            c.close();
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
        return groups;
    }
}

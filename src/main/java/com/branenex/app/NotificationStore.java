/*
 * Keeps unread notification messages in the UnreadNotifications SQLite table. One method inserts a
 * row, three delete rows (by target, by target and group, or by chat), and one reads a target and
 * group's messages oldest first. Each method opens a database through its own helper and closes it
 * when done. The three delete methods also hold DatabaseManager.databaseLock around that open and
 * close.
 */
package com.branenex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branenex.model.Notification;

import java.util.ArrayList;
import java.util.List;

class NotificationStore {
    private final DatabaseHelper dbHelper;

    NotificationStore(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Parameters go into columns by position, not by name: chatId is stored as targetId,
     * sentByUserId as groupId, and chatGroupId as chatId. The added time comes from n.addedDate,
     * which must be non-null.
     */
    void insertNotification(Notification n, long chatId, long chatGroupId, long sentByUserId, String message) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("targetId", chatId);
        values.put("groupId", sentByUserId);
        values.put("chatId", chatGroupId);
        values.put("message", message);
        values.put("addedTime", n.addedDate.getTime());
        db.insert("UnreadNotifications", null, values);
        db.close();
    }

    void deleteByTarget(long targetUserId) {
        // The lock is taken before the database opens and released last in finally, after close,
        // so this delete does not overlap other code that holds the same lock.
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("UnreadNotifications", "targetId="+targetUserId, null);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    void deleteByTargetAndGroup(long targetUserId, long groupId) {
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("UnreadNotifications", "targetId="+targetUserId+" AND groupId="+groupId, null);
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }

    List<String> getMessages(long targetId, long groupId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Sorting by addedTime returns messages oldest first; no matching rows gives an empty
        // list.
        Cursor c = db.rawQuery("SELECT * FROM UnreadNotifications WHERE targetId=" + targetId + " AND groupId=" + groupId + " ORDER BY addedTime", null);
        boolean ok = c.moveToFirst();
        List<String> result = new ArrayList<>();
        try {
            // The message column index is looked up once and reused for every row.
            int msgIdx = c.getColumnIndex("message");
            while (ok) {
                result.add(c.getString(msgIdx));
                ok = c.moveToNext();
            }
        } finally {
            c.close();
            db.close();
        }

        return result;
    }

    void deleteByChat(long chatId) {
        DatabaseManager.databaseLock.lock();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Zero or a negative id clears every row with a positive chatId instead of a single
            // chat. For example, deleteByChat(0) removes all chat-linked rows and keeps rows whose
            // chatId is 0.
            if (chatId <= 0) {
                db.delete("UnreadNotifications", "chatId>0", null);
            } else {
                db.delete("UnreadNotifications", "chatId="+chatId, null);
            }
        } finally {
            db.close();
            DatabaseManager.databaseLock.unlock();
        }
    }
}

/*
 * Finishes an instant reply after the local chat sync: a success and a warning are handled alike,
 * each showing "Message sent" and having the sender's service dismiss the chat notification and
 * stop for the sender's start id.
 */
package com.branenex.app;

import android.widget.Toast;

import app.callback.TaskCallback;

class ReplyCallback extends TaskCallback<ChatDao.MessageSyncResult> {
    final ChatReplySender sender;

    ReplyCallback(ChatReplySender replySender) {
        sender = replySender;
    }

    @Override
    protected void onSuccess(ChatDao.MessageSyncResult returnData) {
        Toast.makeText(sender.owner.getApplicationContext(), "Message sent", Toast.LENGTH_SHORT).show();
        sender.owner.dismissChatNotification(sender.message.societyId, sender.message.groupId, sender.startId);
    }

    @Override
    protected void onWarn(int errorCode, String errorMessage) {
        Toast.makeText(sender.owner.getApplicationContext(), "Message sent", Toast.LENGTH_SHORT).show();
        sender.owner.dismissChatNotification(sender.message.societyId, sender.message.groupId, sender.startId);
    }
}

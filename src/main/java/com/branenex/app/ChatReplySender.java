/*
 * Handles the server's answer to an instant chat reply. On success, the returned message is stored
 * in the local chat table and new messages for its group are synced, with ReplyCallback finishing
 * the work. On failure, a toast shows the error. Both paths end with the owning service's
 * dismissChatNotification for this command's start id.
 */
package com.branenex.app;

import android.widget.Toast;

import com.branenex.model.ChatMessage;

import app.api.ApiCallback;
import app.api.BillDataProvider;
import app.api.RequestTracker;

import retrofit2.Call;

class ChatReplySender extends ApiCallback<ChatMessage> {
    final VisitorApprovalService owner;
    final RequestTracker tracker;
    final ChatMessage message;
    /**
     * Start id of the service command that created this sender; it is handed back so that only
     * that command's stop is requested.
     */
    final int startId;

    ChatReplySender(VisitorApprovalService serviceObj, Call<ChatMessage> call, RequestTracker retryCall, BillDataProvider billDataProvider, RequestTracker chatTracker,
                    ChatMessage chatMessage, int serviceStartId) {
        super(call, retryCall, billDataProvider);
        owner = serviceObj;
        tracker = chatTracker;
        message = chatMessage;
        startId = serviceStartId;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Toast.makeText(owner.getApplicationContext(), "Failed to send message: " + errorMessage, Toast.LENGTH_SHORT).show();
        owner.dismissChatNotification(message.societyId, message.groupId, startId);
    }

    @Override
    public void onSuccess(ChatMessage returnData) {
        ChatDao chatDao = new DatabaseManager(owner.getApplicationContext()).getChatTable();
        chatDao.insertMessage(returnData);
        chatDao.syncNewMessages(tracker, message.groupId, new ReplyCallback(this));
    }
}

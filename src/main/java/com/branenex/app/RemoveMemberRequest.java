/*
 * Finishes a member removal for the details activity reached through its RemoveMemberListener. On
 * error it shows the server message. On success it drops the member at the listener's position,
 * redraws the rows, broadcasts code 29 with the group, sets the activity result, and closes the
 * activity once no members remain.
 */
package com.branenex.app;

import android.content.Intent;

import app.api.BillDataProvider;
import app.api.RequestCodes;
import app.api.RequestTracker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class RemoveMemberRequest extends ApiTask {
    final RemoveMemberListener listener;

    RemoveMemberRequest(RemoveMemberListener listener, String requestUrl, RequestTracker requestTracker, BillDataProvider billDataProvider){
        super(requestUrl, requestTracker, billDataProvider);
        this.listener = listener;
    }

    @Override
    protected void onError(int code, String message) {
        listener.activity.messageHelper.showError(message);
    }

    @Override
    protected void onSuccess() {
        // The stored position comes from the last render; renderParticipants right after rebinds
        // every row to its new index.
        listener.activity.members.remove(listener.position);
        listener.activity.renderParticipants();
        Intent intent = new Intent();
        Intent localIntent = new Intent("action");
        localIntent.putExtra("code", 29);
        // activity.members is the group's own member list, so the group sent here already lacks
        // the removed member.
        localIntent.putExtra("group", listener.activity.group);
        LocalBroadcastManager.getInstance(listener.activity.getActivity()).sendBroadcast(localIntent);

        listener.activity.setResult(RequestCodes.requestContact, intent);
        if (listener.activity.members.isEmpty()) {
            listener.activity.finish();
        }
    }
}

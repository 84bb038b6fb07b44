/*
 * Builds a notification tile with code 9 for a poll. The tile is timestamped with the poll's
 * creation time and uses the poll title as its message. Its label depends on whether management or
 * a named user created the poll, and getPoll returns the poll it keeps.
 */
package com.branenex.app;

import android.content.Context;

import com.branenex.model.SocietyPoll;

class PollNotification extends RequestState {
    private SocietyPoll poll;
    PollNotification(SocietyPoll poll, Context context) {
        this.code = 9;
        this.timestamp = poll.createdOn.getTime();
        this.message = poll.title;
        this.count = R.drawable.poll_notification;
        this.poll = poll;

        if (poll.mgmtPoll) {
            label = context.getString(R.string.vote_mgmt_poll);
        } else {
            label = context.getString(R.string.vote_user_poll, poll.createdByName);
        }

    }

    SocietyPoll getPoll() {
        return poll;
    }
}

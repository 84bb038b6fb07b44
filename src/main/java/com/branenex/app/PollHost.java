/*
 * Declares what a poll screen needs from its host: the poll and its id, image URIs keyed by long
 * ids, closed, admin and vote flags, results and messages.
 */
package com.branenex.app;

import android.net.Uri;
import android.util.LongSparseArray;

import com.branenex.model.SocietyPoll;

import app.api.BillDataProvider;

interface PollHost {
    SocietyPoll getPoll();

    LongSparseArray<Uri> getImageUris();

    void showMessage(String message);

    long getPollId();

    boolean isClosed();

    boolean isAdmin();

    boolean canVote();

    BillDataProvider getResults();
}

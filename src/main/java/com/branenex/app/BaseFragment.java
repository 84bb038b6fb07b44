/*
 * Ties a fragment's lifetime to an ApiSession request group keyed by a sequence id, and gives
 * subclasses hooks for local broadcasts and activity results. onCreate, onViewCreated and onStart
 * open the group for the current id. onDestroyView cancels the tracker, unregisters the "action"
 * receiver, cancels the group and takes a new id. onDestroy cancels the group for whatever id is
 * current and closes the database manager if one was made. Activity results that arrive while the
 * fragment is not resumed are held until onResume.
 */
package com.branenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.api.ActivityResult;
import app.api.ApiSession;
import app.api.ClientHolder;
import app.api.ContentAccess;
import app.api.RequestTracker;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements ClientHolder {
    /**
     * One tracker serves the whole fragment; getClientHolder refills its fields on every call, and
     * onDestroyView cancels whatever it holds.
     */
    private final RequestTracker clientHolder = new RequestTracker();
    /**
     * Holds results that arrived while resumed was false; emptied after onResume delivers them.
     */
    private final List<ActivityResult> pendingResults = new ArrayList<>();
    private DatabaseManager dbHelper;
    private ContentAccess requestHelper;
    private int sessionId;
    private BroadcastReceiver receiver;
    /**
     * True only from onResume until onPause or onDestroyView, and it decides whether
     * onActivityResult delivers at once or queues.
     */
    private boolean resumed;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Each resume cycle gets a fresh sequence id. It is passed to openRequestGroup here and
        // on resume, and to cancelRequestGroup on pause and destroy.
        sessionId = DialogUtils.nextSequence();
        ApiSession.initialize(getActivity().getApplicationContext(), ApiConfig.getBaseUrl()).openRequestGroup(sessionId);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // onDestroyView replaces sessionId and onCreate does not run again when only the view is
        // rebuilt, so this call opens the group for the new id.
        ApiSession.initialize(getActivity().getApplicationContext(), ApiConfig.getBaseUrl()).openRequestGroup(sessionId);
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive after the view is gone are dropped, and a missing "code"
                // extra arrives as 0.
                if (getView() == null) return;
                int code = intent.getIntExtra("code", 0);
                onBroadcastReceived(intent, code);
            }
        };
        // The receiver is created here and unregistered in onDestroyView. onDestroyView assumes this step has already
        // run.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("action"));
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Deliver results that arrived while the fragment was not resumed.
        for (ActivityResult pending : pendingResults) {
            onPendingResult(pending.requestCode, pending.resultCode, pending.data);
        }
        // Clearing after the loop makes each queued result reach onPendingResult exactly once.
        pendingResults.clear();
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        resumed = false;
        clientHolder.cancelAll();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        ApiSession.getInstance().cancelRequestGroup(sessionId);
        // A new id is taken so the next cycle does not reuse the one just passed to
        // cancelRequestGroup.
        sessionId = DialogUtils.nextSequence();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After onDestroyView this is the fresh id taken there, not the one that was already
        // cancelled.
        ApiSession.getInstance().cancelRequestGroup(sessionId);
        // dbHelper exists only if getDbHelper was called; setting it to null makes a later call
        // build a new one.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Subclass hook, called only while the view exists; the default does nothing.
     */
    protected void onBroadcastReceived(Intent intent, int code) {

    }

    protected ContentAccess getRequestHelper() {
        // Created on first call and the same instance is returned afterwards.
        if (requestHelper == null) requestHelper = DialogUtils.createMimeTypeResolver();
        return requestHelper;
    }

    protected DatabaseManager getDbHelper() {
        if (dbHelper == null) dbHelper = new DatabaseManager(getContext());
        return dbHelper;
    }

    @Override
    public RequestTracker getClientHolder() {
        // Both fields are set again on every call from ApiSession.initialize with the current
        // context, and loadingDialog receives the session object itself.
        clientHolder.retrofit = ApiSession.initialize(getContext(), ApiConfig.getBaseUrl()).getRetrofitClient().getRetrofit();
        clientHolder.loadingDialog = ApiSession.initialize(getContext(), ApiConfig.getBaseUrl());
        return clientHolder;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before resume are queued, and onResume delivers them in order of arrival.
        if (!resumed) {
            pendingResults.add(new ActivityResult(requestCode, resultCode, data));
        } else {
            onPendingResult(requestCode, resultCode, data);
        }
    }

    /**
     * Subclass hook for results, called only while resumed; the default does nothing.
     */
    protected void onPendingResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the group again when the fragment returns from being stopped.
        ApiSession.initialize(getActivity().getApplicationContext(), ApiConfig.getBaseUrl()).openRequestGroup(sessionId);
    }
}

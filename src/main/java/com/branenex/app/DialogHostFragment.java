/*
 * Base dialog fragment that ties network requests to a request-group id taken from
 * DialogUtils.nextSequence. The group is opened in onCreate. Each time the view is destroyed, the
 * group is cancelled and a fresh one is opened, and onDestroy cancels the current group. It
 * listens for local "action" broadcasts and passes their code to an overridable hook. It forwards
 * data requests and progress to the host activity when the host implements MemberActionListener. A
 * DatabaseManager is created on demand and closed in onDestroy.
 */
package com.branenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.api.RequestTracker;
import app.api.ApiSession;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base fragment for dialogs; holds a request id and listens for local "action" broadcasts.
 */
public class DialogHostFragment extends DialogFragment {

    private final RequestTracker state = new RequestTracker();
    private BroadcastReceiver receiver;
    private String dialogId;
    private MemberActionListener listener;
    private DatabaseManager store;
    private int requestId;

    /**
     * Refreshes both fields of the single tracker on every call and returns that same tracker.
     */
    protected RequestTracker initState() {
        state.retrofit = ApiSession.initialize(getActivity(), ApiConfig.getBaseUrl()).getRetrofitClient().getRetrofit();
        state.loadingDialog = ApiSession.initialize(getActivity(), ApiConfig.getBaseUrl());
        return state;
    }

    /**
     * If the host does not implement the listener, it stays null, and loadDialogData returns null
     * while hideProgress and notifyHost do nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MemberActionListener) {
            listener = (MemberActionListener)context;
        }
    }

    ApiSession getRepository() {
        return ApiSession.initialize(getActivity(), ApiConfig.getBaseUrl());
    }

    protected DatabaseManager getStore() {
        if (store == null) {
            store = new DatabaseManager(getActivity());
        }
        return store;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            dialogId = bundle.getString("dialogId");
        }
        requestId = DialogUtils.nextSequence();
        ApiSession repository = ApiSession.initialize(getActivity(), ApiConfig.getBaseUrl());
        repository.openRequestGroup(requestId);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a "code" extra is passed on as code 0.
                int code = intent.getIntExtra("code", 0);
                onBroadcastReceived(intent, code);
            }
        };
        // Receiver is registered only when getContext() is non-null; onDestroy checks the same way before
        // unregistering.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("action"));
        }
    }

    Object loadDialogData() {
        if (listener == null) {
            return null;
        } else {
            return listener.fetchValue(dialogId);
        }
    }

    protected void hideProgress() {
        if (listener != null) {
            listener.dismiss();
        }
    }

    public final int getRequestId() {
        return this.requestId;
    }

    protected void notifyHost(String params) {
        if (listener != null) {
            listener.showProgress(params);
        }
    }

    /**
     * Empty hook; subclasses override it to react to "action" broadcasts.
     */
    protected void onBroadcastReceived(Intent intent, int code) {

    }

    @Override
    public void onDestroy() {
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
        ApiSession repository = ApiSession.getInstance();
        repository.cancelRequestGroup(requestId);
        // Nulled after closing, so a later getStore builds a new manager instead of reusing the
        // closed one.
        if (store != null) {
            store.close();
            store = null;
        }
        super.onDestroy();
    }

    /**
     * Cancels the tracker's calls and the current group, then opens a new group id. If the view is
     * recreated, its requests then belong to a group that has not been cancelled.
     */
    @Override
    public void onDestroyView() {
        state.cancelAll();
        ApiSession repository = ApiSession.getInstance();
        repository.cancelRequestGroup(requestId);
        requestId = DialogUtils.nextSequence();
        repository = ApiSession.getInstance();
        repository.openRequestGroup(requestId);
        super.onDestroyView();
    }
}

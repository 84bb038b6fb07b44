package com.branenex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.d_2;

import app.api.RequestTracker;
import api.RestClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base fragment for dialogs; holds a request id and listens for local "action" broadcasts.
 */
public class DialogHostFragment extends d_2 {

    /**
     * One tracker per fragment; initState refills its retrofit and loadingDialog each time it is
     * called.
     */
    private final RequestTracker state = new RequestTracker();
    private BroadcastReceiver receiver;
    private String dialogId;
    private MemberActionListener listener;
    private DatabaseManager store;
    private int requestId;

    protected RequestTracker initState() {
        state.retrofit = RestClient.initialize(B(), ApiConfig.getBaseUrl()).getRetrofitClient().h();
        state.loadingDialog = RestClient.initialize(B(), ApiConfig.getBaseUrl());
        return state;
    }

    @Override
    public void W0(Context context) {
        super.W0(context);
        // Listener is set only when the host context implements MemberActionListener; otherwise
        // every listener call below does nothing.
        if (context instanceof MemberActionListener) {
            listener = (MemberActionListener)context;
        }
    }

    RestClient getRepository() {
        return RestClient.initialize(B(), ApiConfig.getBaseUrl());
    }

    protected DatabaseManager getStore() {
        if (store == null) {
            store = new DatabaseManager(B());
        }
        return store;
    }

    @Override
    public void a1(Bundle savedInstanceState) {
        super.a1(savedInstanceState);
        Bundle bundle = P();
        if (bundle != null) {
            dialogId = bundle.getString("dialogId");
        }
        // Each fragment instance takes a fresh sequence number and registers it with the client,
        // so requests can be tied to this dialog.
        requestId = DialogUtils.nextSequence();
        RestClient repository = RestClient.initialize(B(), ApiConfig.getBaseUrl());
        repository.setConnectTimeout(requestId);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int code = intent.getIntExtra("code", 0);
                onBroadcastReceived(intent, code);
            }
        };
        // Receiver is registered only when R() is non-null; g1 checks the same way before
        // unregistering.
        if (R() != null) {
            LocalBroadcastManager.getInstance(R()).registerReceiver(receiver, new IntentFilter("action"));
        }
    }

    Object loadDialogData() {
        if (listener == null) {
            return null;
        } else {
            // Null when no listener is attached, so callers must handle a missing value.
            return listener.fetchValue(dialogId);
        }
    }

    protected void dismiss() {
        if (listener != null) {
            listener.hideProgress();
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

    protected void onBroadcastReceived(Intent intent, int code) {

    }

    /**
     * Unregisters the receiver, releases the request id and closes the lazily opened store before
     * the superclass runs.
     */
    @Override
    public void g1() {
        if (R() != null) {
            LocalBroadcastManager.getInstance(R()).unregisterReceiver(receiver);
        }
        RestClient repository = RestClient.getInstance();
        repository.setReadTimeout(requestId);
        if (store != null) {
            store.close();
            store = null;
        }
        super.g1();
    }

    @Override
    public void i1() {
        // Pending requests are cancelled and the old id released, then a new id is taken so later
        // calls are not matched to the cancelled ones.
        state.cancelAll();
        RestClient repository = RestClient.getInstance();
        repository.setReadTimeout(requestId);
        requestId = DialogUtils.nextSequence();
        repository = RestClient.getInstance();
        repository.setConnectTimeout(requestId);
        super.i1();
    }
}

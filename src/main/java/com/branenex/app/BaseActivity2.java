/*
 * Base for screens that need locale handling, progress display, request sessions and deferred
 * activity results. A locale delegate wraps the base context, the application context and the
 * AppCompat delegate. Progress appears as a counted overlay that blocks touches when the layout
 * has R.id.mainProgress, and as a single dialog otherwise. onCreate takes a fresh session id and
 * registers a local receiver for the "action" intent. onStart reopens the session's request group
 * and replays queued results. onDestroy cancels tracked requests and the group, then unregisters
 * the receiver. Subclasses react through onBroadcastReceived and onDeferredActivityResult.
 */
package com.branenex.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.api.ActivityResult;
import app.api.ApiSession;
import app.api.FilePicker;
import app.api.BillDataProvider;
import app.api.ProgressHost;
import app.api.RequestTracker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseActivity2 extends androidx.appcompat.app.AppCompatActivity implements ProgressHost, BillDataProvider {

	private final locale.LocaleHelperActivityDelegate contextWrapper = new locale.LocaleHelperActivityDelegateImpl();
	/**
	 * Counts showProgress calls on the overlay path; the overlay hides only once dismiss calls
	 * bring it to zero or below.
	 */
	private final AtomicInteger progressCount = new AtomicInteger();
	/**
	 * Set after the first lookup of the overlay views; if the lookup finds nothing, it is not
	 * retried.
	 */
	private boolean progressShown;
	private View progressView;
	private TextView progressTextView;
	private String progressMessage;

	private final RequestTracker appComponents = new RequestTracker();
	private ProgressDialog progressDialog;
	private final List<ActivityResult> pendingResults = new ArrayList<>();
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Becomes true in onStart and false only in onDestroy, so results that arrive after the first
	 * start are delivered at once.
	 */
	private boolean resumed;
    private int sessionId;

	/**
	 * On the overlay path, two showProgress calls followed by one dismiss leave the count at 1 and
	 * the overlay visible. The second dismiss reaches 0, clears the message and restores touch
	 * input. The dialog path does no counting and dismisses on the first call.
	 */
	final private void hideProgress2() {
		if (!progressShown) {
			progressShown = true;
            progressView = findViewById(R.id.mainProgress);
			progressTextView = findViewById(R.id.progressText);
		}

		if (progressView != null) {
			int count = progressCount.decrementAndGet();
			if (count <= 0) {
				progressMessage = null;
				progressView.setVisibility(View.GONE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }

		} else if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Touch blocking is set only when the overlay turns visible, but the text and the count update
	 * on every call. Without an overlay, an existing dialog is reused and only its message
	 * changes.
	 */
	private void showProgress2(String message) {
		if (!progressShown) {
			progressShown = true;
            progressView = findViewById(R.id.mainProgress);
			progressTextView = findViewById(R.id.progressText);
		}
		if (progressView != null) {
			if (progressView.getVisibility() != View.VISIBLE) {
				progressView.setVisibility(View.VISIBLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
			progressMessage = message;

			progressTextView.setText(message);
			progressCount.incrementAndGet();

		} else {
			if (progressDialog != null) {
				progressDialog.setMessage(message);
			} else {
				progressDialog = FilePicker.showProgressDialog(this, message);
			}
		}
	}

	protected RequestTracker getAppComponents() {
        return appComponents;
    }

    public final int getSessionId() {
        return sessionId;
    }

    @SuppressWarnings("unchecked")
	@Override
	public RequestTracker initState() {
		// Returns the same tracker each time, refreshing its retrofit and loadingDialog fields
		// from the session for the configured base URL.
		appComponents.retrofit = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl()).getRetrofitClient().getRetrofit();
		appComponents.loadingDialog = ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl());
		return appComponents;
	}

	protected void registerSession() {
        // Each onCreate takes a new id from DialogUtils.nextSequence, so requests opened under it
        // can be cancelled together in onDestroy.
        sessionId = DialogUtils.nextSequence();
		ApiSession.initialize(
                getApplicationContext(), ApiConfig.getBaseUrl()).openRequestGroup(getSessionId());
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(contextWrapper.attachBaseContext(newBase));
	}

	@Override
	public void dismiss() {
		// Posted to the UI thread so that request callbacks on other threads can call it.
		runOnUiThread(this::hideProgress2);
	}

	@Override
	public Context createConfigurationContext(Configuration overrideConfiguration) {
		Context context = super.createConfigurationContext(overrideConfiguration);
		// Contexts built for other configurations get the same locale treatment as the activity.
		return locale.LocaleHelper.Companion.onAttach(context);
	}

	public void showProgress(String message) {
		runOnUiThread(() -> showProgress2(message));
	}

	@Override
	public Context getApplicationContext() {
		return contextWrapper.getApplicationContext(super.getApplicationContext());
	}

	@Override
	public void showCurrentProgress() {
		// Re-shows the last message, or the default wait text when there is none; it goes through
		// showProgress, so the count rises again.
		if (progressMessage != null && !progressMessage.isEmpty()) {
			showProgress(progressMessage);
		} else {
			showProgress(getString(R.string.please_wait));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results that arrive before the first onStart are queued and replayed there.
		if (resumed) {
			onDeferredActivityResult(requestCode, resultCode, data);
		} else {
			pendingResults.add(new ActivityResult(requestCode, resultCode, data));
		}
	}

	protected void onBroadcastReceived(Intent broadcastIntent, int code) {

	}

	protected void onDeferredActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contextWrapper.onCreate(this);
        registerSession();

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without a "code" extra reaches the hook with 0.
				int code = intent.getIntExtra("code", 0);
				onBroadcastReceived(intent, code);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("action"));        
	}

	@Override
	protected void onDestroy() {
		resumed = false;
		// Requests are cancelled before super.onDestroy, so their callbacks do not run against a
		// destroyed screen.
		appComponents.cancelAll();
        ApiSession api = ApiSession.getInstance();
        api.cancelRequestGroup(getSessionId());
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);        
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		contextWrapper.onPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		contextWrapper.onResumed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
        // The same session id's group is reopened on every start.
        ApiSession.initialize(getApplicationContext(), ApiConfig.getBaseUrl()).openRequestGroup(sessionId);
		resumed = true;
		// Queued results are replayed in arrival order, then cleared so that none is delivered
		// twice.
		for (ActivityResult pendingResult : pendingResults) {
			onDeferredActivityResult(pendingResult.requestCode, pendingResult.resultCode, pendingResult.data);
		}
		pendingResults.clear();
	}

	@Override
	public AppCompatDelegate getDelegate() {
		return contextWrapper.getAppCompatDelegate(super.getDelegate());
	}
}

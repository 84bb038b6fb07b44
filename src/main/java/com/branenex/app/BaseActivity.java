package com.branenex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.branenex.model.Notification;
import com.branenex.model.SocietyDataChangeInfo;
import com.branenex.model.User;

import app.callback.TaskCallback;

import app.api.ContentAccess;
import app.api.PermissionCache;

/**
 * Base class for activities
 */
public abstract class BaseActivity extends BaseActivity2 implements NotificationDispatcher.NotificationListener, MemberActionListener {
	/** Firebase analytics object */
	protected FirebaseAnalytics analytics;
	/**
	 * Created lazily and closed in onDestroy, then recreated again on the next access.
	 */
	private DatabaseManager societyDataLoader;
	private ContentAccess apiService;

	/**
	 * Get database manager to access society data
	 */
	public DatabaseManager getSocietyDataLoader() {
		if (societyDataLoader == null) {
			societyDataLoader = new DatabaseManager(this);
		}
		return societyDataLoader;
	}

	protected ContentAccess getApiService() {
		if (apiService == null) {
			apiService = DialogUtils.createMimeTypeResolver();
		}
		return apiService;
	}

	protected void loadSociety(final long societyId) {
		// Ids of zero or below skip loading and report ready at once, so onSocietyReady must
		// handle them.
		if (societyId <= 0) {
			onSocietyReady(societyId);
		}
		else {
			FirebaseCrashlytics.getInstance().setCustomKey("societyId", societyId);
			// A society that is already cached is ready synchronously, without any callback.
			if (getSocietyDataLoader().isCached(societyId)) {
				onSocietyReady(societyId);
			} else {
				getSocietyDataLoader().fetchSocietyData(this, societyId, new TaskCallback<SocietyDataChangeInfo>() {
					@Override
					protected void onWarn(int statusCode, String message) {
						// On a load warning, the default behaviour finishes the activity.
						onSocietyLoadFailed(societyId, statusCode, message);
					}

					@Override
					protected void onSuccess(SocietyDataChangeInfo result) {
						onSocietyReady(societyId);
					}
				});
			}
		}
	}

	protected void onSocietyReady(long societyId) {
	}

	protected void onSocietyLoadFailed(long societyId, int statusCode, String message) {
		// finish is skipped while the activity is already finishing or destroyed, since the
		// callback may arrive late.
		if (!isFinishing() && !isDestroyed()) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = FirebaseAnalytics.getInstance(this);
		// The change tags are loaded before the user check, so this runs even when the
		// activity is about to redirect to login.
		getSocietyDataLoader().getChangeTagTable().loadTagsIfEmpty();
		User currentUser = SessionHelper.loadUser(this);
		// Without a stored user the activity never registers with the event bus and instead hands
		// off to login.
		if (currentUser != null) {    // an user must be registered
			NotificationDispatcher.getInstance().addListener(this);
			FirebaseCrashlytics.getInstance().setUserId("" + currentUser.id);	  // log user details in Crashlytics
			PermissionCache.currentUserId = currentUser.id;
		}
		else {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	/**
	 * Default handler for notifications
	 * @param notification - information about the notification
	 * @param object - optional data attached to notification
	 * @return true if notification was handled here
	 */
	@Override
	public boolean onNotification(Notification notification, Object object) {
		return false;
	}

	/**
	 * Fetch a value from the activity.
	 * @param key - a key that refers to a particular value
	 * @return value of the key if found otherwise null
	 */
	@Override
	public Object fetchValue(String key) {
		return null;
	}

	/**
	 * Readies the screen for a voice call: the volume keys then set the call volume.
	 */
	protected void prepareCall() {
		setVolumeControlStream(android.media.AudioManager.STREAM_VOICE_CALL);
	}

	/**
	 * Closes the society data loader.
	 */
	@Override
	protected void onDestroy() {
		// The listener is removed unconditionally, including when it was never added because no
		// user was present.
		NotificationDispatcher.getInstance().removeListener(this);
		if (societyDataLoader != null) {
			societyDataLoader.close();
			societyDataLoader = null;
		}
		super.onDestroy();
	}

	@Override
	public void onTrimMemory(int level) {
		// Sync is turned off only under running-memory pressure levels; other trim levels are
		// ignored.
		if (level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_CRITICAL ||
				level == TRIM_MEMORY_RUNNING_LOW) {
			// This may create a new loader just to disable sync if none exists yet.
			getSocietyDataLoader().disableSync();
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}

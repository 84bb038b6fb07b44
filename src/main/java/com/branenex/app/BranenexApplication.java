/*
 * Application subclass that sets up process-wide state at startup. It wraps the base and
 * application contexts for locale handling, fills the shared AppConfig fields, registers the image
 * loader's view tag id, applies the stored error-reporting choice to Crashlytics, and installs a
 * lifecycle tracker. The tracker counts started activities. It keeps NotificationDispatcher
 * enabled while any activity is started and disables it once none is, and it sets
 * GlobalFlags.enabled when the first activity starts. The locale is applied in attachBaseContext
 * and applied again on every configuration change.
 */
package com.branenex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.api.AppConfig;

import locale.LocaleContextWrapper;
import locale.LocaleHelper;

public class BranenexApplication extends androidx.multidex.MultiDexApplication
{
    /**
     * Counts activities between onActivityStarted and onActivityStopped. The count is only touched
     * from these two callbacks.
     */
    private static class ForegroundTracker implements Application.ActivityLifecycleCallbacks
    {
        private int activityCount;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            activityCount++;
            // The dispatcher is re-enabled on every start, not only the first, so any later start
            // undoes a disable caused by the count reaching zero.
            NotificationDispatcher.getInstance().setEnabled(true);

            // GlobalFlags.enabled is set only on the 0 to 1 transition, and nothing in this
            // tracker clears it again.
            if (activityCount == 1)
                GlobalFlags.enabled = true;
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            activityCount--;

            // Uses <= rather than == so that a count pushed below zero still disables the
            // dispatcher.
            if (activityCount <= 0)
                NotificationDispatcher.getInstance().setEnabled(false);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }
    }

    private final LocaleHelper localeHelper = new LocaleHelper();

    @Override
    protected void attachBaseContext(Context base)
    {
        // The base context is wrapped before it reaches super, so the application's base context
        // carries the LocaleHelper locale from the start.
        super.attachBaseContext(localeHelper.wrapContext(base));
    }

    @Override
    public Context getApplicationContext()
    {
        // Each call returns a newly wrapped context, so callers of getApplicationContext see the
        // wrapper's locale and not only the raw application context.
        return LocaleContextWrapper.wrapper.wrap(super.getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Runs after super has applied the new configuration, so the locale chosen by LocaleHelper
        // is applied again on top of it.
        localeHelper.updateLocale(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        AppConfig.packageName = "com.gatewell.app";
        AppConfig.appName = "Gatewell";
        // Derived from packageName, so it must be assigned after it; the result is the package
        // name followed by ".fileprovider".
        AppConfig.fileProviderAuthority = AppConfig.packageName + ".fileprovider";

        // Register the view tag id used by the image loader
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);

        SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        boolean reportingEnabled;

        // Enable error reporting by default
        if (!preferences.contains("enableErrorReporting"))
        {
            // On first run the default is written explicitly, so later reads of the preference
            // find a stored true rather than relying on a fallback.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("enableErrorReporting", true);
            editor.apply();

            reportingEnabled = true;
        }
        else
        {
            reportingEnabled = preferences.getBoolean("enableErrorReporting", true);
        }

        // Applied on every process start from the stored value, so the preference decides whether
        // collection is on from launch.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(reportingEnabled);
        // Registered last, after configuration and reporting are set up.
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }
}

/*
 * Gives a PreferenceActivity an AppCompat action bar, menu inflater and content handling by
 * routing view, menu, title and lifecycle calls to an AppCompatDelegate created lazily on first
 * use. onCreate also starts Firebase Analytics and configures the shared ApiSession with the base
 * URL from ApiConfig, so subclasses can make API calls once super.onCreate has returned.
 */
package com.branenex.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.api.ApiSession;

/**
 * A PreferenceActivity that forwards to the AppCompat delegate.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    /**
     * Created on first use with no AppCompatCallback; the same delegate then serves every
     * forwarded call for the activity's lifetime.
     */
    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The framework handles the change first, then the delegate updates its own state.
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory has to run before super.onCreate, so that views inflated afterwards
        // go through the AppCompat view factory; the delegate's onCreate also precedes the
        // framework's.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // setup Firebase analytics
        FirebaseAnalytics.getInstance(this);

        // configure session
        ApiSession session = ApiSession.getInstance();
        // Runs on every creation of a subclass screen and passes the application context rather
        // than the activity.
        session.configure(getApplicationContext(), ApiConfig.getBaseUrl());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwarding the title lets the AppCompat action bar display it.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView variant goes through the delegate, which places the content inside
        // its own decor beneath the support action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View v) {
        getDelegate().setContentView(v);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        getDelegate().setContentView(v, lp);
    }
}

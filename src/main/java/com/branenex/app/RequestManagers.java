/*
 * Wraps Glide.with for an activity, a context, a fragment or a fragment activity and casts the
 * returned request manager to AppGlideRequests. The Glide overload chosen ties each request's
 * lifetime to the owner passed in.
 */
package com.branenex.app;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class RequestManagers {
    public static AppGlideRequests forActivity(final Activity activity) {
        return (AppGlideRequests) Glide.with(activity);
    }

    public static AppGlideRequests forContext(final Context context) {
        return (AppGlideRequests) Glide.with(context);
    }

    public static AppGlideRequests forFragment(final Fragment fragment) {
        return (AppGlideRequests) Glide.with(fragment);
    }

    public static AppGlideRequests forFragmentActivity(final FragmentActivity fragmentActivity) {
        return (AppGlideRequests) Glide.with(fragmentActivity);
    }
}

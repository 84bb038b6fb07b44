/*
 * Switches between two views by fading one out and the other in, over the system's short animation
 * time. The two views are fixed for the object's lifetime, and showPrimary and showSecondary only
 * choose the direction.
 */
package com.branenex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewPropertyAnimator;

class ViewCrossfader {
    private final Context context;
    private final View primaryView;
    private final View secondaryView;

    ViewCrossfader(Context context, View primaryView, View secondaryView) {
        this.context = context;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
    }

    private void crossfade(final boolean showSecondary) {
        int duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility changes before the fade starts, so the outgoing view is GONE at once and the
        // incoming view is visible from the first frame of its alpha change.
        primaryView.setVisibility(showSecondary ? View.GONE : View.VISIBLE);
        ViewPropertyAnimator primaryAnimator = primaryView.animate();
        primaryAnimator
                .setDuration(duration)
                .alpha(showSecondary ? 0f : 1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        primaryView.setVisibility(showSecondary ? View.GONE : View.VISIBLE);
                    }
                });

        // The same steps as for the primary view, with the opposite target.
        secondaryView.setVisibility(showSecondary ? View.VISIBLE : View.GONE);
        secondaryView
                .animate()
                .setDuration(duration)
                .alpha(showSecondary ? 1f : 0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        secondaryView.setVisibility(showSecondary ? View.VISIBLE : View.GONE);
                    }
                });
    }

    void showPrimary() {
        crossfade(false);
    }

    void showSecondary() {
        crossfade(true);
    }
}

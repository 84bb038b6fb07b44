/*
 * Posts the incoming-call notification once the caller's photo request ends. Each of the three
 * Glide callbacks passes the stored call, notification and service on to showCallNotification: the
 * loaded bitmap on success, and null when the load fails or is cleared.
 */
package com.branenex.app;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class CallerPhotoTarget extends CustomTarget<Bitmap> {
    /**
     * Holds the call, notification and service that each callback needs to post the notification.
     */
    final CallerPhotoTask task;

    CallerPhotoTarget(CallerPhotoTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        task.service.showCallNotification(task.call, task.notification, resource);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // A failed thumbnail load still rings, just without a large icon.
        task.service.showCallNotification(task.call, task.notification, null);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        task.service.showCallNotification(task.call, task.notification, null);
    }
}

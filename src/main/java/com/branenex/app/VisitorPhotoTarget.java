/*
 * Glide target for the visitor thumbnail. Each callback forwards the stored visitor, notification
 * and service to showVisitorDetailNotification, with the bitmap on success and null on failure or
 * clear, so the arrival notification is always posted.
 */
package com.branenex.app;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

class VisitorPhotoTarget extends CustomTarget<Bitmap> {
    /**
     * Holds the visitor, notification and service that the callbacks pass on.
     */
    final VisitorPhotoTask task;

    VisitorPhotoTarget(VisitorPhotoTask task) {
        this.task = task;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        task.service.showVisitorDetailNotification(task.visitor, task.notification, resource);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        task.service.showVisitorDetailNotification(task.visitor, task.notification, null);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // A failed photo load still posts the visitor notification, just without a large icon.
        task.service.showVisitorDetailNotification(task.visitor, task.notification, null);
    }
}

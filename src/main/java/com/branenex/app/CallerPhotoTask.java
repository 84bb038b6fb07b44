/*
 * Builds the caller's thumbnail URL from the shared ApiSession base URL and the call's callerId.
 * It then starts a Glide bitmap load whose results go to a CallerPhotoTarget. The service posts it
 * on the main looper through scheduleCallNotification.
 */
package com.branenex.app;

import com.branenex.model.DataCall;
import com.branenex.model.Notification;

import app.api.ApiSession;

class CallerPhotoTask implements Runnable {
    final FirebaseNotificationService service;
    final DataCall call;
    final Notification notification;

    CallerPhotoTask(FirebaseNotificationService service, DataCall call, Notification notification) {
        this.service = service;
        this.call = call;
        this.notification = notification;
    }

    @Override
    public void run() {
        final ApiSession apiSession = ApiSession.getInstance();
        final String baseUrl = apiSession.getBaseUrl();
        // For a base URL B and callerId 42 the result is B/rest/users/42/photo/thumbnail.
        String imageUrl = baseUrl
                + "/rest/users/"
                + call.callerId
                + "/photo/thumbnail";
        // Glide requires into() on the main thread, which is why this runs from a main-looper
        // Handler.
        RequestManagers.forContext(service.getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .into(new CallerPhotoTarget(this));
    }
}

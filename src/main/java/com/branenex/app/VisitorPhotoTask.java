/*
 * Builds the visitor thumbnail URL and starts a Glide bitmap load into a VisitorPhotoTarget. It is
 * posted on the main looper by showVisitorNotification. Unlike CallerPhotoTask, it gets its
 * session by calling ApiSession.initialize with ApiConfig's base URL.
 */
package com.branenex.app;

import com.branenex.model.Notification;
import com.branenex.model.Visitor;

import app.api.ApiSession;

class VisitorPhotoTask implements Runnable {
    final FirebaseNotificationService service;
    final Visitor visitor;
    final Notification notification;

    VisitorPhotoTask(FirebaseNotificationService service, Visitor visitor, Notification notification) {
        this.service = service;
        this.visitor = visitor;
        this.notification = notification;
    }

    @Override
    public void run() {
        final ApiSession apiSession = ApiSession.initialize(service.getApplicationContext(), ApiConfig.getBaseUrl());
        final String baseUrl = apiSession.getBaseUrl();
        // For base URL B, visitor 7 and society 3 the URL is
        // B/rest/visitor/7/image/thumbnail?societyId=3.
        String imageUrl = baseUrl + "/rest/visitor/" + visitor.id + "/image/thumbnail?societyId=" + notification.societyId;
        // This must run on the main thread for Glide's into(), which the main-looper Handler
        // provides.
        RequestManagers.forContext(service.getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .into(new VisitorPhotoTarget(this));
    }
}

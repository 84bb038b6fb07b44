package com.branenex.app;

import com.google.firebase.FirebaseApp;

/**
 * BranenexApplication as Robolectric hosts it. The platform creates the manifest's
 * FirebaseInitProvider before Application.onCreate; Robolectric doesn't, so this does it first.
 * The platform also gives every process an uncaught exception handler, which Crashlytics hands
 * on to; here it reports the exception, where Crashlytics would otherwise end the test JVM.
 */
public class HostedApplication extends BranenexApplication {
    @Override
    public void onCreate() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                System.err.println("Uncaught in " + thread.getName() + ":");
                error.printStackTrace();
            });
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}

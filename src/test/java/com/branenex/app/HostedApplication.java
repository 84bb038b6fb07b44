/*
 * Starts the application under Robolectric with process-wide state reset, so every test begins as
 * a freshly started process before the app's own onCreate runs.
 */
package com.branenex.app;

import com.google.firebase.FirebaseApp;

/**
 * BranenexApplication as Robolectric hosts it. The platform creates the manifest's
 * FirebaseInitProvider before Application.onCreate; Robolectric doesn't, so this does it first.
 * The platform also gives every process an uncaught exception handler, which Crashlytics hands
 * on to; here it reports the exception, where Crashlytics would otherwise end the test JVM.
 * Retrofit hands its callbacks to the main thread when it runs on Android's VM, which it tells by
 * the VM's name; the JVM under Robolectric gets that name, so the screens get their answers on the
 * main thread as on a device. A device starts the application once per process, while here each
 * test starts it again in the same class loader, so Glide's static view tag, which may be set
 * only before its first use, is made settable again, and the app's in-memory data cache and
 * permission cache, and the file provider's roots (each test has its own data folders), which a
 * process keeps from its start, start empty.
 */
public class HostedApplication extends BranenexApplication {
    @Override
    public void onCreate() {
        // Set first, before super.onCreate builds anything of the app's own.
        System.setProperty("java.vm.name", "Dalvik");
        // Installed only when no handler is set, so a handler already present is kept; this one
        // prints the thread's name and stack trace and returns.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                System.err.println("Uncaught in " + thread.getName() + ":");
                error.printStackTrace();
            });
        // Runs before super.onCreate, so the app's startup finds a default Firebase app.
        FirebaseApp.initializeApp(this);
        try {
            // Private static fields are reached by reflection; a missing field ends in
            // IllegalStateException, so the reset fails loudly at start instead of leaving old
            // state.
            java.lang.reflect.Field used = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.setBoolean(null, false);
            java.lang.reflect.Field cache = SocietyDataCache.class.getDeclaredField("instance");
            cache.setAccessible(true);
            // Nulling the static instance drops the data cached by an earlier test.
            cache.set(null, null);
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Wraps NoSuchFieldException and IllegalAccessException alike.
            throw new IllegalStateException(e);
        }
        // PermissionCache's static state goes back to its start values: both flags false, user id
        // 0 and no details.
        app.api.PermissionCache.agentLoggedIn = app.api.PermissionCache.callInProgress = false;
        app.api.PermissionCache.currentUserId = 0;
        app.api.PermissionCache.permissionDetails = null;
        // Called last, so the app starts on the reset state.
        super.onCreate();
    }
}

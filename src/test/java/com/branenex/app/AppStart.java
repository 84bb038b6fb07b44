/*
 * Runs the app once as a launcher rather than checking anything. It stores the server URL in the
 * default shared preferences, walks from MainActivity to the sign-in screen, and optionally signs
 * in. It then prints the current screen's class name and texts and saves a picture of it. All
 * navigation goes through one AppDriver, whose current screen is what gets reported.
 */
package com.branenex.app;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start that start.sh runs, not a test: the app under Robolectric as a user starts it, against
 * the server named by -Dapp.serviceUrl. Prints what the screen shows and saves a picture of it
 * under target/screens/; with -Dapp.signIn=true it signs in with -Dapp.loginId (or through the
 * mobile-number field with -Dapp.mobile, "+91 9800000001") and -Dapp.password first and shows the
 * screen after sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Written before launch so the app finds the URL when it starts. commit writes
        // synchronously. An unset property stores null, which for SharedPreferences removes the
        // key.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serviceUrl", System.getProperty("app.serviceUrl")).commit();
        AppDriver app = new AppDriver();
        app.launch(MainActivity.class);
        app.followTo(LoginActivity.class);
        // Boolean.getBoolean is true only when the property is the text "true", in any case.
        if (Boolean.getBoolean("app.signIn")) {
            // The empty default means the mobile field is used only when -Dapp.mobile is set and
            // non-empty.
            if (System.getProperty("app.mobile", "").isEmpty())
                app.signInHere(System.getProperty("app.loginId"), System.getProperty("app.password"));
            else
                app.signInByMobile(System.getProperty("app.mobile"), System.getProperty("app.password"));
            // && binds tighter than ||. The wait ends when either another screen is current with
            // text in text2, or the sign-in screen has started a next screen.
            app.waitFor(() -> !(app.current instanceof LoginActivity)
                    && ((TextView) app.current.findViewById(android.R.id.text2)).length() > 0
                    || app.current instanceof LoginActivity && org.robolectric.Shadows.shadowOf(app.current).peekNextStartedActivity() != null);
            // When sign-in started a screen, the code follows it to the dashboard and waits for
            // its text. Otherwise the sign-in screen stays current and is what gets printed.
            if (org.robolectric.Shadows.shadowOf(app.current).peekNextStartedActivity() != null) {
                MainActivity main = app.followTo(MainActivity.class);
                app.waitFor(() -> ((TextView) main.findViewById(android.R.id.text2)).length() > 0);
            }
        }
        String screen = app.current.getClass().getSimpleName();
        System.out.println("Screen: " + screen);
        for (String text : app.visibleTexts())
            System.out.println("  " + text);
        // Resolved against the working directory. Each screen's picture overwrites the previous
        // one of the same class.
        File picture = new File("target/screens/" + screen + ".png");
        app.savePicture(picture);
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}

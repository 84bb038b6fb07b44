/*
 * Robolectric tests of the user settings screen, which the dashboard's profile picture opens. The
 * tests cover a password change, a name change, an email change with its verification code, and a
 * language change after the screen is rebuilt from saved state. Settings pages are framework
 * PreferenceFragments, looked up in the activity's framework fragment manager. Edits are made by
 * calling each preference's change listener directly, and the tests check the requests the server
 * recorded and what the app stored.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    /** From the dashboard, the profile picture opens the settings and their Profile header the profile. */
    private PreferenceFragment openProfile() {
        // Header 0 is the profile. The click uses a row view built from the adapter, since the
        // list has no laid-out children to click.
        app.signInToDashboard();
        app.tap(R.id.profilePic);
        UserSettingsActivity settings = (UserSettingsActivity) app.follow();
        ListView headers = settings.getListView();
        headers.performItemClick(headers.getAdapter().getView(0, null, headers), 0, headers.getItemIdAtPosition(0));
        // Opening a header attaches its fragment later, so the test waits for it before returning.
        app.waitFor(() -> profile(settings) != null);
        assertTrue("the profile is shown", profile(settings) != null);
        return profile(settings);
    }

    private static PreferenceFragment profile(UserSettingsActivity settings) {
        return shown(settings, UserSettingsActivity.UserProfileFragment.class);
    }

    /** The settings page of that type that the settings show, or null. */
    private static PreferenceFragment shown(UserSettingsActivity settings, Class<? extends PreferenceFragment> page) {
        // PreferenceFragment is an android.app.Fragment, so it lives in the framework fragment
        // manager and not in an androidx one. The first instance of the page's type is returned.
        for (Fragment fragment : settings.getFragmentManager().getFragments())
            if (page.isInstance(fragment))
                return (PreferenceFragment) fragment;
        return null;
    }

    /** Enters a value in the preference's dialog and confirms it, as EditTextPreference does on OK. */
    private static void enter(Preference preference, String value) {
        // The change listener must be set, and it must return true, which means the value was
        // accepted and not rejected.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    @Test
    public void aNewPasswordIsSentAndTheStoredSignInTokenIsKept() {
        server.on("POST rest/users/1", "{\"id\":1,\"loginId\":\"9800000001\",\"name\":\"Asha Rao\",\"modifiedOn\":1700000000000}");
        PreferenceFragment profile = openProfile();
        // Signing in stores a token under the key "password". Checking that it is not empty keeps
        // the final equality from passing on two empty strings.
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app.current);
        String token = stored.getString("password", "");
        assertTrue("signing in stored a token", !token.isEmpty());

        PreferenceScreen rows = profile.getPreferenceScreen();
        // PreferenceScreen.onItemClick takes a position, so the loop finds the row of the
        // user_password preference in the root adapter.
        for (int i = 0; i < rows.getRootAdapter().getCount(); i++)
            if (rows.getRootAdapter().getItem(i) == profile.findPreference("user_password"))
                rows.onItemClick(null, null, i, i); // Change Password is tapped
        ((TextView) AppDriver.dialogView().findViewById(R.id.password)).setText("n3w-secret");
        ((TextView) AppDriver.dialogView().findViewById(R.id.verify_password)).setText("n3w-secret");
        // Both fields hold the same value, so the dialog's OK goes on to send the change, which
        // the test waits for through the success toast.
        app.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.waitFor(() -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast()));

        // The new password goes to the server in the user update.
        assertTrue(server.sent("POST", "rest/users/1").get(0).getBody().readUtf8().contains("\"password\":\"n3w-secret\""));
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        // The stored sign-in token must stay as it was and not be replaced by the new password.
        assertEquals(token, stored.getString("password", ""));
    }

    @Test
    public void aLanguagePickedInSettingsRestoredFromTheirSavedStateRedrawsThem() {
        app.signInToDashboard();
        app.tap(R.id.profilePic);
        // The settings intent is taken instead of followed, so the test can build the activity
        // itself and control its saved state.
        Intent open = Shadows.shadowOf(app.current).getNextStartedActivity();
        ActivityController<UserSettingsActivity> left = Robolectric.buildActivity(UserSettingsActivity.class, open).setup();
        ListView headers = left.get().getListView();
        // Header 2 opens the language page. Idling commits its fragment, so the fragment is
        // included in the saved state.
        headers.performItemClick(headers.getAdapter().getView(2, null, headers), 2, headers.getItemIdAtPosition(2));
        ShadowLooper.idleMainLooper();
        Bundle saved = new Bundle();
        left.pause().saveInstanceState(saved).stop().destroy(); // the system reclaims the settings left open

        // Rebuilt from the bundle, the settings come back with the language page restored.
        ActivityController<UserSettingsActivity> screen = Robolectric.buildActivity(UserSettingsActivity.class, open).setup(saved);
        UserSettingsActivity restored = screen.get();
        Preference language = shown(restored, UserSettingsActivity.LanguageFragment.class).findPreference("App.Language");
        // The listener must accept the code "hi".
        assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "hi"));
        ShadowLooper.idleMainLooper();

        // A different activity from the controller shows the settings were recreated to draw the
        // new language.
        assertTrue("the settings shown are drawn again in the language", screen.get() != restored);
    }

    @Test
    public void aChangedNameIsSavedToTheUser() {
        server.on("POST rest/users/1", "{\"id\":1,\"loginId\":\"9800000001\",\"name\":\"Asha R. Rao\",\"modifiedOn\":1700000000000}");
        PreferenceFragment profile = openProfile();

        // The name change is saved at once, and the wait ends when the stored user holds the new
        // name.
        enter(profile.findPreference("user_name"), "Asha R. Rao");
        app.waitFor(() -> "Asha R. Rao".equals(SessionHelper.loadUser(app.current).name));

        List<RecordedRequest> saved = server.sent("POST", "rest/users/1");
        // Exactly one update is sent for one edit.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getBody().readUtf8().contains("\"name\":\"Asha R. Rao\""));
        assertEquals("Asha R. Rao", SessionHelper.loadUser(app.current).name);
    }

    @Test
    public void aChangedEmailIsVerifiedWithTheCodeSentToIt() {
        // on returns the server, so answers chain: the user update, the code check, and a sign-in
        // refresh.
        server.on("POST rest/users/1", "{\"id\":1,\"loginId\":\"9800000001\",\"name\":\"Asha Rao\",\"email\":\"asha@example.com\",\"modifiedOn\":1700000000000}")
                .on("POST rest/public/registration/verify", "{\"stateCode\":110001}")
                .on("OPTIONS rest/login/refresh", "{\"stateCode\":110001}");
        PreferenceFragment profile = openProfile();

        // A new email sends the user to the verification screen, where the code is typed and
        // submitted.
        enter(profile.findPreference("user_email"), "asha@example.com");
        LoginVerificationActivity verification = app.followTo(LoginVerificationActivity.class);
        app.type(R.id.verificationCode, "482913");
        app.tap(R.id.performVerification);
        app.waitFor(verification::isFinishing);

        String sent = server.sent("POST", "rest/public/registration/verify").get(0).getBody().readUtf8();
        // The check sends the new email as userIdentity together with the typed code.
        assertTrue(sent, sent.contains("\"userIdentity\":\"asha@example.com\"") && sent.contains("\"verificationCode\":\"482913\""));
        // After a successful check the sign-in is refreshed exactly once.
        assertEquals(1, server.sent("OPTIONS", "rest/login/refresh").size());
        assertTrue(verification.isFinishing());
    }
}

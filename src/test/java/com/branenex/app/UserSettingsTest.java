/*
 * Tests the profile in the user settings: a changed name is posted and saved to the local session,
 * and a changed email goes through code verification. openProfile opens the settings from the
 * dashboard's profile picture and returns the profile fragment. enter hands a new value to a
 * preference's change listener, as its dialog's OK would.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    /** From the dashboard, the profile picture opens the settings and their Profile header the profile. */
    private PreferenceFragment openProfile() {
        app.signInToDashboard();
        app.tap(R.id.profilePic);
        UserSettingsActivity settings = (UserSettingsActivity) app.follow();
        ListView headers = settings.getListView();
        // Clicking header 0 shows UserProfileFragment, which the test then waits to find.
        headers.performItemClick(headers.getAdapter().getView(0, null, headers), 0, headers.getItemIdAtPosition(0));
        app.waitFor(() -> profile(settings) != null);
        assertTrue("the profile is shown", profile(settings) != null);
        return profile(settings);
    }

    private static PreferenceFragment profile(UserSettingsActivity settings) {
        // Scans the settings' framework fragment manager and returns the first profile fragment,
        // or null while none is attached.
        for (Fragment fragment : settings.getFragmentManager().getFragments())
            if (fragment instanceof UserSettingsActivity.UserProfileFragment)
                return (PreferenceFragment) fragment;
        return null;
    }

    /** Enters a value in the preference's dialog and confirms it, as EditTextPreference does on OK. */
    private static void enter(Preference preference, String value) {
        // The listener must accept the value; a false return would mean the preference rejected
        // it.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
    }

    @Test
    public void aChangedNameIsSavedToTheUser() {
        server.on("POST rest/users/1", "{\"id\":1,\"loginId\":\"9800000001\",\"name\":\"Asha R. Rao\",\"modifiedOn\":1700000000000}");
        PreferenceFragment profile = openProfile();

        enter(profile.findPreference("user_name"), "Asha R. Rao");
        // The locally stored user takes the answered name, so the wait ends once the save's answer
        // has been applied.
        app.waitFor(() -> "Asha R. Rao".equals(SessionHelper.loadUser(app.current).name));

        List<RecordedRequest> saved = server.sent("POST", "rest/users/1");
        // Exactly one POST: a change saves the user once.
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getBody().readUtf8().contains("\"name\":\"Asha R. Rao\""));
        assertEquals("Asha R. Rao", SessionHelper.loadUser(app.current).name);
    }

    @Test
    public void aChangedEmailIsVerifiedWithTheCodeSentToIt() {
        server.on("POST rest/users/1", "{\"id\":1,\"loginId\":\"9800000001\",\"name\":\"Asha Rao\",\"email\":\"asha@example.com\",\"modifiedOn\":1700000000000}")
                .on("POST rest/public/registration/verify", "{\"stateCode\":110001}")
                .on("OPTIONS rest/login/refresh", "{\"stateCode\":110001}");
        PreferenceFragment profile = openProfile();

        enter(profile.findPreference("user_email"), "asha@example.com");
        // A new email leads to LoginVerificationActivity, where the code sent to it is entered.
        LoginVerificationActivity verification = app.followTo(LoginVerificationActivity.class);
        app.type(R.id.verificationCode, "482913");
        app.tap(R.id.performVerification);
        app.waitFor(verification::isFinishing);

        String sent = server.sent("POST", "rest/public/registration/verify").get(0).getBody().readUtf8();
        // The verify request pairs the new email, as userIdentity, with the typed code.
        assertTrue(sent, sent.contains("\"userIdentity\":\"asha@example.com\"") && sent.contains("\"verificationCode\":\"482913\""));
        // After verifying, the session is refreshed with exactly one OPTIONS request.
        assertEquals(1, server.sent("OPTIONS", "rest/login/refresh").size());
        assertTrue(verification.isFinishing());
    }
}

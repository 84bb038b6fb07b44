/*
 * Signs in against the test server twice: a wrong password must set the password field's error and
 * store no loginId, and retrying with the right one must reach MainActivity, show the society's
 * name and store "$1" as loginId.
 */
package com.branenex.app;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final JobServer server = new JobServer();
    private final AppDriver app = new AppDriver();

    @Test
    public void wrongThenRightPasswordSignsInToTheDashboard() {
        app.launch(MainActivity.class);
        LoginActivity login = app.signIn("9800000001", "wrong");
        EditText password = login.findViewById(R.id.password);

        // The error appears only when the sign-in answer arrives, so the test waits for it instead
        // of reading the field at once.
        app.waitFor(() -> password.getError() != null);

        assertEquals("Invalid Password", String.valueOf(password.getError()));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(login).getString("loginId", ""));

        app.type(R.id.password, "secret");
        app.tap(R.id.sign_in_button);
        MainActivity main = app.followTo(MainActivity.class);
        app.waitFor(() -> "Green Park Residency".contentEquals(((TextView) main.findViewById(android.R.id.text2)).getText()));

        assertEquals("Green Park Residency", ((TextView) main.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("$1", PreferenceManager.getDefaultSharedPreferences(main).getString("loginId", ""));
    }
}

/*
 * Gives every caller the one app-wide default preferences file through androidx PreferenceManager,
 * so values written in one place read back in the others.
 */
package preference;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's default SharedPreferences, the same store the settings screens and ApiSession read
 * (login id, password, service URL, current user, cached permissions).
 */
public class PreferenceStore {

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

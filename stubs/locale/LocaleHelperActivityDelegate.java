// Stand-in for the outside locale-helper library's activity delegate interface, which no registry serves.
package locale;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * What an activity forwards to keep its contexts in the locale the user picked (see LocaleHelper)
 * and to be re-created when that choice changes while it is in the background.
 */
public interface LocaleHelperActivityDelegate {

    /** Returns the context to attach in place of newBase. */
    Context attachBaseContext(Context newBase);

    /** Returns the application context the activity hands out. */
    Context getApplicationContext(Context applicationContext);

    /** Returns the AppCompat delegate the activity uses. */
    AppCompatDelegate getAppCompatDelegate(AppCompatDelegate delegate);

    void onCreate(Activity activity);

    void onResumed(Activity activity);

    void onPaused();
}

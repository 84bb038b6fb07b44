// Stand-in for the outside locale-helper library's activity delegate, which no registry serves.
package locale;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

/**
 * Wraps the activity's contexts with the stored locale and remembers the locale the activity was
 * built with; an activity that comes back to the foreground after the choice changed is
 * re-created so that it shows the new language.
 */
public class LocaleHelperActivityDelegateImpl implements LocaleHelperActivityDelegate {

    private Locale locale = Locale.getDefault();

    /**
     * The stored choice, or with none the default locale (the system's, or the one set when the
     * user went back to following the system).
     */
    private static Locale currentLocale(Context context) {
        Locale selected = LocaleHelper.getSelectedLocale(context);
        return selected != null ? selected : Locale.getDefault();
    }

    @Override
    public Context attachBaseContext(Context newBase) {
        return LocaleHelper.Companion.onAttach(newBase);
    }

    @Override
    public Context getApplicationContext(Context applicationContext) {
        return LocaleContextWrapper.wrapper.wrap(applicationContext);
    }

    /**
     * The delegate is used as it is: appcompat 1.3.1's attachBaseContext2 carries the locale of
     * the base context (already wrapped by attachBaseContext) over into the context it returns, as
     * part of the configuration delta it applies, so there is nothing to re-apply here.
     */
    @Override
    public AppCompatDelegate getAppCompatDelegate(AppCompatDelegate delegate) {
        return delegate;
    }

    @Override
    public void onCreate(Activity activity) {
        locale = currentLocale(activity);
    }

    /**
     * Re-creates the activity when the locale in force differs from the one it last showed.
     */
    @Override
    public void onResumed(Activity activity) {
        if (!currentLocale(activity).equals(locale)) {
            activity.recreate();
        }
    }

    /**
     * Remembers the locale in force when the activity leaves the foreground. The stored choice is
     * made the default whenever it is applied (LocaleHelper.Companion.setLocale, onAttach), so the
     * default is that locale.
     */
    @Override
    public void onPaused() {
        locale = Locale.getDefault();
    }
}

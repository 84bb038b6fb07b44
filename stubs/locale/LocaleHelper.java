package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Stands in for the outside locale-helper library the app was built with: keeps the language the
 * user picked in its own preferences file (named after this class, under the keys
 * "Locale.Helper.Selected.Language" and "Locale.Helper.Selected.Country") and applies it to the
 * application's contexts. With nothing stored, the system locale is used.
 */
public class LocaleHelper {

    static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";
    static final String SELECTED_COUNTRY = "Locale.Helper.Selected.Country";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /**
         * Stores the locale as the user's choice, makes it the default and applies it to the
         * context's resources.
         */
        public Context setLocale(Context context, Locale locale) {
            getPreferences(context).edit()
                    .putString(SELECTED_LANGUAGE, locale.getLanguage())
                    .putString(SELECTED_COUNTRY, locale.getCountry())
                    .apply();
            Locale.setDefault(locale);
            applyToResources(context.getResources(), locale);
            return context;
        }

        /**
         * Makes the stored locale the default and returns a context whose resources use it; for
         * attachBaseContext and for contexts made by createConfigurationContext.
         */
        public Context onAttach(Context context) {
            return attach(context);
        }
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(LocaleHelper.class.getName(), Context.MODE_PRIVATE);
    }

    /**
     * The stored choice, or null when the user follows the system language.
     */
    static Locale getSelectedLocale(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String language = preferences.getString(SELECTED_LANGUAGE, null);
        if (language == null) {
            return null;
        }
        return new Locale(language, preferences.getString(SELECTED_COUNTRY, ""));
    }

    @SuppressWarnings("deprecation")
    static void applyToResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Called from attachBaseContext: makes the stored locale the default and returns a context
     * whose resources use it.
     */
    public Context wrapContext(Context base) {
        return attach(base);
    }

    static Context attach(Context base) {
        Locale locale = getSelectedLocale(base);
        if (locale != null) {
            Locale.setDefault(locale);
        }
        return LocaleContextWrapper.wrapper.wrap(base);
    }

    /**
     * Called after a configuration change, which resets the resources to the system locale: puts
     * the stored locale back on the context's resources.
     */
    public void updateLocale(Context context) {
        Locale locale = getSelectedLocale(context);
        if (locale != null) {
            Locale.setDefault(locale);
            applyToResources(context.getResources(), locale);
        }
    }
}

package locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Stands in for the outside locale-helper library's context wrapping: gives contexts whose
 * resources use the locale the user picked (see LocaleHelper), or the default locale when none
 * was picked.
 */
public class LocaleContextWrapper {

    public static final LocaleContextWrapper wrapper = new LocaleContextWrapper();

    private LocaleContextWrapper() {
    }

    /**
     * Returns the context itself when its resources already use the locale, otherwise a
     * configuration context for that locale.
     */
    @SuppressWarnings("deprecation")
    public Context wrap(Context context) {
        Locale locale = LocaleHelper.getSelectedLocale(context);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        Configuration configuration = context.getResources().getConfiguration();
        if (locale.equals(configuration.locale)) {
            return context;
        }
        Configuration wrapped = new Configuration(configuration);
        wrapped.setLocale(locale);
        return context.createConfigurationContext(wrapped);
    }
}

package app.api;

import android.content.Context;

/**
 * Supplies the application context and the current session token to API code.
 */
public interface AppContextProvider {
    Context getAppContext();

    String getSessionToken();
}

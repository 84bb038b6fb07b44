/*
 * Supplies ApiClient with an Android context and a mutable session token. An empty token is
 * reported as null, so the interceptor's 403 retry is skipped until setToken stores a non-empty
 * value.
 */
package app.api;

import android.content.Context;

public class AuthSession implements AppContextProvider {
    public final Context context;

    public AuthSession(Context context) {
        this.context = context;
    }

    public String token = "";

    @Override
    public String getSessionToken() {
        return token.isEmpty() ? null : token;
    }

    @Override
    public Context getAppContext() {
        return this.context;
    }

    public void setToken(String token) {
        this.token = token;
    }
}

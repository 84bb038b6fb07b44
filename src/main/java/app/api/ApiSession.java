/*
 * Keeps one process-wide session that builds the HTTP client and credentials used by the Retrofit
 * service interfaces. configure must run before createService, getHttpClient or openRequestGroup,
 * because those read the client it creates. It picks the base URL, builds the client over the
 * httpCache directory and turns on Basic auth from stored login preferences. Once stored
 * credentials are found, later configure calls do nothing until reset drops the shared instance.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.URLUtil;

import java.io.File;

import okhttp3.OkHttpClient;

public class ApiSession {

    public static ApiSession instance;

    public boolean loggedIn = false;
    public ApiClient client;
    public AuthSession auth;
    public String baseUrl;

    /**
     * Lazily creates the shared instance, and is synchronized so that concurrent first calls get
     * the same object.
     */
    public static synchronized ApiSession getInstance() {
        if(instance == null)
            instance = new ApiSession();

        return instance;
    }

    public static ApiSession initialize(Context context, String baseUrl) {
        ApiSession session = ApiSession.getInstance();
        session.configure(context, baseUrl);
        return session;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Uses the same httpCache path that configure builds, and leaves a missing directory
     * untouched.
     */
    public static void clearHttpCache(Context context) {
        File file = new File(context.getCacheDir().getAbsolutePath() + "/httpCache");
        if(file.exists()) {
            AppStorage.trim(file, 0, 20);
        }
    }

    /**
     * Unlike cancelRequestGroup, this has no null check, so calling it before configure throws.
     */
    public void openRequestGroup(int groupId) {
        client.openGroup(groupId);
    }

    public void cancelRequestGroup(int groupId) {
        if(client == null)
            return;
        client.cancelRequests(groupId);
    }

    public void setBasicAuth(String username, String password) {
        String token = "Basic " + this.base64Encoder().encode((username  + ":" + password).getBytes());
        auth.setToken(token);
    }

    public synchronized void configure(Context appContext, String baseUrl) {
        // Returns early once loggedIn is set, so a session with stored credentials keeps its
        // client and base URL.
        if(loggedIn || appContext == null)
            return;
        if(this.auth == null)
            this.auth = new AuthSession(appContext);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        final String userName= sp.getString("loginId", "");
        final String password = sp.getString("password", "");
        final String baseUrlConfigured = sp.getString("serviceUrl", "");
        // A stored serviceUrl overrides the argument only when it is non-empty and a valid URL;
        // otherwise the argument is used.
        if(baseUrlConfigured != null && !baseUrlConfigured.isEmpty() && URLUtil.isValidUrl(baseUrlConfigured)) {
            this.baseUrl = baseUrlConfigured;
        }
        else {
            this.baseUrl = baseUrl;
        }

        String cachePath = appContext.getCacheDir().getAbsolutePath() + "/httpCache";
        File cacheFilePath = new File(cachePath);
        cacheFilePath.mkdirs();

        client = new ApiClient(this.baseUrl, this.auth, cacheFilePath);
        // Both stored values must be non-empty. For example, loginId a and password b give the
        // token Basic YTpi.
        if(userName != null && password != null && !userName.isEmpty()
                && !password.isEmpty()) {
            loggedIn = true;
            setBasicAuth(userName, password);
        }
    }

    public String getAuthHeader() {
        return this.auth.getSessionToken();
    }


    public String basicAuthHeader(String loginId, String password) {
        return "Basic " + this.base64Encoder().encode((loginId  + ":" + password).getBytes());
    }



    public ByteEncoder base64Encoder() {
        // NO_WRAP keeps the encoded token on one line, as an HTTP header value needs.
        return (bytes) -> Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public <T> T createService(Class<T> serviceType) {
        return instance.getRetrofitClient().getRetrofit().create(serviceType);
    }

    public OkHttpClient getHttpClient() {
        return client.getHttpClient();
    }

    public ApiClient getRetrofitClient() {
        return client;
    }

}

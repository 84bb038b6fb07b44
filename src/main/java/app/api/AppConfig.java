/*
 * Static identifiers for the app package, display name and file-provider authority.
 */
package app.api;

public class AppConfig {
    public static String packageName = "com.hearthly.app";
    public static String appName = "Hearthly";
    public static String fileProviderAuthority = "com.hearthly.app.fileprovider";
}

/*
 * Derives the server endpoints from a host stored under "host" in the preferences file named after
 * the package, falling back to the default host. It publishes them as static fields, which stay
 * null until initEndpoints runs.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public class ServerConfig {

    private static final String defaultHost = "app-server.example";

    private static String hostKey = "host";

    public static String scheme;
    public static String host;
    public static String baseUrl;
    public static String deviceInfoUrl;


    private static String getStoredHost(Context context, String defaultHost) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(hostKey, defaultHost);
    }

    public static void initEndpoints(Context context) {
        host = getStoredHost(context, defaultHost);

        List<String> httpsHosts = Arrays.asList("app-server.example", "app-server-dev.example");
        scheme = httpsHosts.contains(host) ? "https://" : "http://";
        baseUrl = scheme + host;
        deviceInfoUrl = baseUrl + "/s/devices/info";
    }
}

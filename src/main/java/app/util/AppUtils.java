/*
 * Static helpers with no shared state: reading the app version, comparing dotted versions,
 * checking connectivity and the device model, building a query pair, and starting activities for
 * an intent URI, the store page or an app restart, which ends the process.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            // Returns null when the app's own package cannot be found, so callers must handle a
            // null version.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 버전을 점으로 나눈 자리마다 숫자로 비교합니다 (1.10.0 은 1.9.0 보다 높음).
     *
     * @return a 가 낮으면 음수, 같으면 0, 높으면 양수
     */
    public static int compareVersions(String a, String b) {
        // Each dot-separated part must parse as an int. A part such as "0-beta" throws
        // NumberFormatException, and a null argument throws NullPointerException.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so "2.0" and "2" compare equal: at i = 1, x has "0" and
            // y has nothing, both give 0, and the loop ends returning 0.
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * 인터넷 연결 여부를 반환합니다.
     *
     * @return 연결 상태 true, 비 연결 상태 false
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Only the CONNECTED state counts; a network that is still connecting, or no active
            // network at all, yields false.
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    public static boolean isLgG710Device() {
        List<String> lgG710DeviceModels = new ArrayList<>();
        lgG710DeviceModels.add("LM-G710");

        for (String model : lgG710DeviceModels) {
            // This is a prefix match, so a model name with a suffix after LM-G710 also returns
            // true.
            if (Build.MODEL.startsWith(model)) {
                return true;
            }
        }

        return false;
    }

    public static String formatQueryParam(final String name, String value) {
        try {

            if(value == null)
                value = "";

            // Form encoding turns spaces into '+', so ("q", "a b") gives "q=a+b". The name is
            // inserted as is, without encoding.
            value = URLEncoder.encode(value, "UTF-8");
            return String.format("%s=%s", name, value);
        } catch (UnsupportedEncodingException e) {
            return String.format("%s=%s", name, value);
        }
    }

    public static Boolean launchIntentUri(Context context, String value, String strPgName, Boolean bUseParseUri) {

        Boolean bSuccess = false;
        try {

            // With bUseParseUri set, the URI is launched only when strPgName has no launch intent;
            // if that package can be launched, nothing is started and false is returned. A null
            // bUseParseUri fails on unboxing inside the try and also returns false.
            if (bUseParseUri)
            {
                PackageManager manager;
                manager = context.getPackageManager();

                Intent intent = manager.getLaunchIntentForPackage(strPgName);

                if (intent == null){
                    // 해당 앱이 설치가 되어 있지 않습니다.
                    context.startActivity(parseBrowsableIntent(value));
                    bSuccess = true;
                }
            }
            else
            {
                context.startActivity(parseBrowsableIntent(value));
                bSuccess = true;
            }

        } catch (Exception ignored) {}

        // Any exception from parsing or starting the activity leaves bSuccess false, so true means
        // startActivity returned without throwing.
        return bSuccess;
    }

    private static Intent parseBrowsableIntent(String value) throws URISyntaxException {
        Intent intent = Intent.parseUri(value, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector makes the system resolve the intent by its action,
        // data and categories, with BROWSABLE added, instead of by any explicit target the URI
        // names.
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    public static void openStore(Context context, final String appPackageName) {
        String packageName = appPackageName != null ? appPackageName : context.getPackageName();
        try {
            // The market: scheme is tried first. Only ActivityNotFoundException triggers the https
            // fallback, and a failure there propagates.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void restartApp(Context context) {
        Intent mainIntent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        ComponentName mainComponent = mainIntent.getComponent();
        Intent restartIntent = Intent.makeRestartActivityTask(mainComponent);
        context.startActivity(restartIntent);
        // The restart activity is started before the process exits; reversing the order would end
        // the app without relaunching it.
        Runtime.getRuntime().exit(0);
    }

}

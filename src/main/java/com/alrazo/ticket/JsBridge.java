/*
 * Exposes native Android features to script in the activity's web page. The annotated methods read
 * or write SecurePreferences, launch system intents, or run permission flows. Results go back to
 * the page in one of two ways: a javascript: URL built around a page-supplied function name and
 * posted to the activity with code 1003, or activity.callJavascript and notifyWeb. The downLoadQr
 * and requestLocation flows register back-press and permission callbacks on the activity before
 * requesting the permission. The back-press callback clears those callbacks if the flow is
 * abandoned.
 */
package com.alrazo.ticket;

import callback.Callback;
import app.util.ActionMessenger;
import app.util.AppUtils;
import app.util.LocationSettingsChecker;
import app.util.NavigationLauncher;
import app.util.SecurePreferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alrazo.ticket.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class JsBridge {
    private MainActivity activity;
    private SecurePreferences preferences;
    private Location lastLocation;
    /**
     * Set true only after both the location permission and the location-settings check succeed in
     * requestLocation. It is reset on back press or when the denial dialog is closed, and
     * sendLocationData reports it to the page.
     */
    private boolean locationGranted = false;

    JsBridge(MainActivity activity) {
        this.activity = activity;
        preferences = new SecurePreferences(activity);
    }

    /**
     * Delivers a result to the page asynchronously: for functionName "cb" and value "a b" the
     * activity receives javascript:cb('a b'); with code 1003. The value is escaped so it stays
     * inside the single-quoted literal.
     */
    private void callJsFunction(String functionName, String value) {
        activity.postMessage(1003, "javascript:" + functionName + "('" + escapeJsString(value) + "');");
    }

    public static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The c < 128 test is needed because Character.isLetterOrDigit also accepts non-ASCII
            // letters and digits, which would otherwise pass through unescaped.
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ' || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Reports a requestLocation outcome through activity.callJavascript with both fields as
     * strings: type 1 becomes "1", and a null content becomes "null" through the concatenation.
     */
    private void sendRequestResult(final int type, final String content) {
        HashMap<String, Object> dataMap = new HashMap<String, Object>() {
            {
                put("type", type + "");
                put("content", content + "");
            }
        };
        activity.callJavascript("requestLocation", dataMap);
    }

    @JavascriptInterface
    public void closePopup() {
        activity.closeActivity();
    }

    /**
     * Saves a JPEG capture of the activity's whole window. The back-press callback clears the
     * pending callbacks if the user leaves, the permission callback does the capture, and only
     * then is WRITE_EXTERNAL_STORAGE requested with request code 0.
     */
    @JavascriptInterface
    public void downLoadQr(String url) {
        activity.setBackPressCallback(new Callback() {
            @Override
            public void onResult(Object o) {
                activity.setActivityResultCallback(null);
                activity.setPermissionCallback(null);
            }
        });
        activity.setPermissionCallback(new Callback() {
            @Override
            public void onResult(Object o) {
                // Boolean.parseBoolean makes only a case-insensitive "true" count as granted. On
                // denial nothing is saved and no message is shown.
                if(Boolean.parseBoolean(o.toString())) {
                    try {
                        // Naming by the current millisecond keeps successive captures from
                        // overwriting each other in the public Downloads folder.
                        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
                                + System.currentTimeMillis() + ".jpg";
                        View rootView = activity.getWindow().getDecorView().getRootView();
                        // The drawing cache has to be enabled before getDrawingCache is read from
                        // the root view.
                        rootView.setDrawingCacheEnabled(true);
                        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                        File file = new File(filePath);
                        FileOutputStream outStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.flush();
                        outStream.close();

                        // The media-scan broadcast registers the new file so gallery apps can list
                        // it, as the toast tells the user.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(file));
                        activity.sendBroadcast(intent);

                        Toast.makeText(activity, "Downloading... Please Check the Photo gallery. ", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        // 저장에 실패하면 사용자에게 알린다
                        e.printStackTrace();
                        Toast.makeText(activity, "Download failed.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(activity, permissions, 0);
    }

    @JavascriptInterface
    public void externalLink(String url) {
        // Unlike openApp, the boolean result of launchIntentUri is ignored here, and no store
        // fallback follows.
        AppUtils.launchIntentUri(activity, url, null, false);
    }

    /**
     * The coordinates are escaped, while locationGranted is written directly because it can only
     * print as true or false. For example, ("37.5", "127.0") before any grant yields
     * javascript:getLocationData('37.5','127.0','false');.
     */
    public void sendLocationData(String latitude, String longitude) {
        activity.postMessage(1003, "javascript:getLocationData('" + escapeJsString(latitude) + "','"
                + escapeJsString(longitude) + "','" + locationGranted + "');");
    }
    /////////////////////////// 여기서부터 인터페이스 ///////////////////////////

    @JavascriptInterface
    public void getAutoLogin(String callback) {
        // Like the other getters, the value is not returned to the caller but delivered later by
        // calling the page function named in callback.
        callJsFunction(callback, preferences.getAutoLogin());
    }

    @JavascriptInterface
    public void getDeviceInfo(String callback) {
        // The JSON text is escaped into a quoted literal, so the page receives it as a string it
        // must parse itself.
        callJsFunction(callback, preferences.getDeviceInfoJson());
    }

    @JavascriptInterface
    public void getUserId(String callback) {
        callJsFunction(callback, preferences.getUserId());
    }

    /**
     * A missing key yields an empty string, so the page cannot tell it apart from a stored empty
     * value.
     */
    @JavascriptInterface
    public void getValue(String key, String callback) {
        // 키값으로 저장된 값 획득
        callJsFunction(callback, preferences.getString(key, ""));
    }

    /**
     * goBack and historyClear carry no payload and differ only in their message code, 1001 versus
     * 1002.
     */
    @JavascriptInterface
    public void goBack() {
        activity.postMessage(1001, null);
    }

    @JavascriptInterface
    public void historyClear() {
        activity.postMessage(1002, null);
    }

    @JavascriptInterface
    public void kakaolinkFeed(String title, String description, String imageUrl, String webUrl, String webMobileUrl, String itemName) {
        // All six arguments are forwarded unchanged, in order, to ActionMessenger.show.
        ActionMessenger.show(activity, title, description, imageUrl, webUrl, webMobileUrl, itemName);
    }

    @JavascriptInterface
    public void openApp(String url) {
        openApp(url, null);
    }

    @JavascriptInterface
    public void openApp(String url, String market) {
        // The store is opened only when launchIntentUri returns false, using the same market
        // value, which is null when called through the one-argument overload.
        if (!AppUtils.launchIntentUri(activity, url, market, true)) {
            AppUtils.openStore(activity, market);
        }
    }

    @JavascriptInterface
    public void openPopup(final String url) {
        // 웹뷰는 UI 스레드에서만 다룰 수 있다
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void reboot() {
        // 앱 재시작
        MainActivity.restartActivity(activity);
    }

    /**
     * Starts the flow with an ACCESS_FINE_LOCATION request, code 0, after registering the
     * back-press and permission callbacks. The callback argument is only forwarded to
     * activity.getUserLocation and logged; other outcomes reach the page through sendRequestResult
     * or notifyWeb("etcLoadingEnd").
     */
    @JavascriptInterface
    public void requestLocation(final String callback) {
        final String alertTxt = activity.getString(R.string.push_location_alert);

        activity.setBackPressCallback(new Callback() {
            @Override
            public void onResult(Object o) {
                // Abandoning the flow clears both callbacks registered for it and tells the page
                // to end its loading state.
                locationGranted = false;
                activity.setActivityResultCallback(null);
                activity.setPermissionCallback(null);
                activity.notifyWeb("etcLoadingEnd");
            }
        });

        activity.setPermissionCallback(new Callback() {
            @Override
            public void onResult(Object o) {
                String str = o.toString();
                if(Boolean.parseBoolean(str)) {     // 권한 받아옴
                    Log.d("AlrazoTicket", "setRequestPermissionObserver / " + str);
                    // The same callback is registered as the activity-result callback and handed
                    // to LocationSettingsChecker with code 1001, so either path that reports the
                    // settings outcome gets identical handling.
                    Callback settingsResultCallback = new Callback() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onResult(Object o) {
                            // o.equals(true) compares against a boxed Boolean.TRUE, so only a
                            // Boolean true passes. A String "true" or any other object takes the
                            // else branch.
                            if(o.equals(true)) {
                                locationGranted = true;
                                activity.getUserLocation(callback, true);
                                Log.d("Location_Data", lastLocation != null ? "location_ok" : "location_null");
                            } else {
                                activity.notifyWeb("etcLoadingEnd");
                                Log.d("AlrazoTicket", "settingJsonFunction start");
                            }
                            Log.d("AlrazoTicket", callback);
                            // Either outcome ends the flow, so back press no longer abandons it.
                            activity.setBackPressCallback(null);
                        }
                    };
                    activity.setActivityResultCallback(settingsResultCallback);
                    LocationSettingsChecker.requestLocationSettings(activity, 1001, settingsResultCallback);
                } else {
                    // The "permission" entry marks that a denial was already seen. On the first
                    // denial it is empty, gets set to "true", and the page receives type 1 with
                    // the alert text. Later denials show the dialog instead. The entry lives in
                    // the same store that setValue writes.
                    if (preferences.getString("permission", "").equals("")) {
                        preferences.putString("permission", "true");

                        sendRequestResult(1, alertTxt);
                    } else {
                        activity.setBackPressCallback(null);
                        Dialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("")
                                .setMessage(R.string.location_not_permitted)
                                .setPositiveButton(R.string.go_to_setting, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens this app's details page in system settings; the
                                        // page is told type 0 with empty content without waiting
                                        // for the user to return.
                                        Intent detailIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        detailIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                                        activity.startActivity(detailIntent);
                                        sendRequestResult(0, "");
                                    }
                                }).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closing resets the flag so sendLocationData reports
                                        // false.
                                        locationGranted = false;
                                        activity.setBackPressCallback(null);
                                        dialog.cancel();
                                        sendRequestResult(0, "");
                                    }
                                }).create();

                        dialog.show();
                    }
                }

            }
        });
        String[] permissions = new String[1];
        permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        ActivityCompat.requestPermissions(activity, permissions, 0);
        Log.d("AlrazoTicket", "requestLocation end");
    }

    @JavascriptInterface
    public void requestLocationData(String callback) {
        // Sends the text null for both coordinates, which escapeJsString leaves unchanged,
        // together with the current locationGranted flag.
        sendLocationData("null", "null");
    }

    @JavascriptInterface
    public void setAutoLogin(boolean autoLogin) { // 자동 로그인 Flag
        preferences.setAutoLogin(autoLogin);
    }

    @JavascriptInterface
    public void setCal(String title, String startDate, String endDate) {
        // 일정 등록
        try {
            // Both dates must match year-month-day, a space, then 24-hour hours and minutes, read
            // in the device's default time zone. If either fails to parse, nothing opens. The
            // insert intent shows a prefilled new-event form, leaving saving to the user.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date dateStart = simpleDateFormat.parse(startDate);
            Date dateEnd = simpleDateFormat.parse(endDate);
            final Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateStart.getTime())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateEnd.getTime())
                    .putExtra(CalendarContract.Events.TITLE, title);
            activity.startActivity(intent);
        }
        catch (ParseException ignore) {}
    }

    @JavascriptInterface
    public void setCall(String number) {
        // ACTION_DIAL only fills the dialer with the number; the user still places the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        activity.startActivity(callIntent);
    }

    @JavascriptInterface
    public void setLang(String country, String language) {
        // Both values are stored before the restart, so the restarted activity can read them.
        preferences.setCountry(country);
        preferences.setLanguage(language);
        reboot();
    }

    @JavascriptInterface
    public void setLogout() { // 로그 아웃
        // Logout only posts the same message as historyClear; the stored user id and auto-login
        // flag are left as they are.
        historyClear();
    }

    @JavascriptInterface
    public void setMap(String addr, String lat, String lng) {
        String packageName = "com.google.android.apps.maps";

        // When the Google Maps launch intent is missing, its store page opens and nothing else
        // happens.
        if (activity.getPackageManager().getLaunchIntentForPackage(packageName) == null) {
            AppUtils.openStore(activity, packageName);
            return;
        }

        // A geo URI at 0,0 with a q of coordinates and a parenthesised label drops a labelled pin.
        // For example, lat 37.5, lng 127.0 and addr Hall give geo:0,0?q=37.5,127.0 (Hall).
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + lat + "," + lng + " (" + addr + ")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage(packageName);
        activity.startActivity(mapIntent);
    }

    @JavascriptInterface
    public void setPush(boolean sendAuth) {
        setPush(sendAuth, null);
    }

    /**
     * Push ends up on only when the page asks for it and the app's notifications are allowed. If
     * notifications are blocked, a dialog offers the settings screen, but pushOn is already false
     * and the callback receives "false" at once, before the user answers.
     */
    @JavascriptInterface
    public void setPush(boolean sendAuth, String callback) {
        Boolean pushOn = Boolean.FALSE;

        if (NotificationManagerCompat.from(activity).areNotificationsEnabled() && sendAuth) {
            preferences.setPushEnabled(true);
            pushOn = Boolean.TRUE;
        } else if (sendAuth) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener; only the positive one opens settings.
                    if(which == DialogInterface.BUTTON_POSITIVE){
                        Intent intent = new Intent();
                        // Above API 25 the package goes in the APP_PACKAGE extra, API 21 to 25 use
                        // app_package and app_uid, and on API 19 the app details screen opens
                        // instead.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("android.provider.extra.APP_PACKAGE",  activity.getPackageName());
                        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                            intent.putExtra("app_package",  activity.getPackageName());
                            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                        }else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        }
                        // These flags keep the settings screen out of the back stack and the
                        // recents list once the user leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(intent);
                    }
                }
            };

            // 스크립트 스레드에서 불리므로 다이얼로그는 UI 스레드에서 띄운다
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.push_not_permitted)
                        .setPositiveButton(R.string.go_to_setting, onClickListener)
                        .setNegativeButton(R.string.cancel, onClickListener).create();

                    // Not cancelable, so back press or an outside tap cannot dismiss it; a button
                    // must be chosen.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }

        if (!pushOn) {
            preferences.setPushEnabled(false);
        }
        FirebaseMessagingServiceManager.setPushEnabled(pushOn);
        if (callback != null) {
            // The one-argument overload passes null and gets no reply.
            callJsFunction(callback, String.valueOf(pushOn));
        }
    }

    @JavascriptInterface
    public void setSms(String message) {
        // smsto: with no number opens a compose screen with the recipient blank and the body
        // prefilled.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body", message);
        activity.startActivity(smsIntent);
    }

    @JavascriptInterface
    public void setUserId(String userId) {
        preferences.setUserId(userId);
    }

    @JavascriptInterface
    public void setValue(String key, String value) {
        // 키값으로 값 저장
        preferences.putString(key, value);
    }

    @JavascriptInterface
    public void tmapInvokeRoute(String name, String lat, String lng) {
        // Name and coordinates are forwarded unchanged as strings to NavigationLauncher.
        NavigationLauncher.startNavigation(activity, name, lat, lng);
    }
}

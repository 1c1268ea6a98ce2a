/*
 * Runs the startup sequence that leads to MainActivity. The steps are a network check, a first-run
 * permission explanation, the phone-state permission, other runtime permissions, a first-run push
 * opt-in, and a server version and signature check. Each step continues from a callback: a dialog
 * click, onRequestPermissionsResult with request code 0 or 1, or the Retrofit callback. The order
 * is therefore spread across those callbacks rather than held in one method. Background results
 * reach the UI through postMessage and ActivityHandler, which turn codes 1001 to 1004 into
 * dialogs. When the checks pass, openMainActivity forwards the launch URI's link and finishes this
 * screen.
 */
package com.alrazo.ticket;

import app.util.AppUtils;
import app.util.SecurePreferences;
import app.util.ServerConfig;
import app.network.AppVersionApi;
import app.network.NullableBodyConverterFactory;
import app.security.SecurityPolicy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alrazo.ticket.android.R;
import com.alrazo.ticket.retrofit.model.VersionData;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoadingActivity extends AppCompatActivity
{
    /**
     * Requested with code 0 on M and later. A denial leads to the settings dialog, and if the
     * permission is still missing on return, the process exits.
     */
    static protected final String[] phoneStatePermissions = {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Requested from Android 13 (TIRAMISU) on, where the READ_MEDIA_* permissions exist. The
     * constants are referenced on all versions but only requested there.
     */
    @SuppressLint("InlinedApi")
    static protected final String[] allPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
    };

    /**
     * Requested instead of allPermissions below Android 13. Denials in either group do not block
     * startup, because the result handler does not inspect grantResults for request code 1.
     */
    static protected final String[] legacyPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };

    /**
     * Supplies the signature hash sent in checkVersion and the check in onResume that closes the
     * screen.
     */
    private final SecurityPolicy securityPolicy = new SecurityPolicy();
    /**
     * Null until onCreate assigns it, so none of the flow methods that read it may run earlier.
     */
    private SecurePreferences prefs = null;
    /**
     * Sent to the version API as the last query value; onCreate sets it to default.
     */
    private String flavor;
    /**
     * Kept so the dialog's own button listener can dismiss it; the field is cleared once the
     * dialog is dismissed.
     */
    private PermissionDialog permissionDialog;
    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, which is
     * the main thread for an activity. Messages posted from worker threads are therefore handled
     * on the UI thread.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Handles messages on the main UI thread to display dialogs safely.
     * <p>
     * Using a static nested class with a WeakReference prevents leaking the activity.
     */
    private static final class ActivityHandler extends Handler {
        private final WeakReference<LoadingActivity> activityRef;

        private ActivityHandler(LoadingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped and nothing is
            // shown.
            LoadingActivity activity = activityRef.get();
            if (activity != null) {
                activity.showMessageDialog(msg);
            }
        }
    }

    /**
     * Shown when the phone-state permission is denied. The positive button opens this app's system
     * settings page with request code 0, so onActivityResult checks the permission again on
     * return. Any other button finishes the screen and ends the process.
     */
    private void showSettingsDialog() {
        // 권한을 획득하지 못했을 경우
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent go = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    go.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    go.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    go.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(go, 0);
                } else {
                    finish();
                    System.exit(0);
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.read_phone_state_not_permitted)
                .setPositiveButton(R.string.go_to_setting, listener)
                .setNegativeButton(R.string.cancel, listener);

        showDialogSafely(builder.create());
    }

    /**
     * Worked cases: zh-hk becomes zhhk, zh-tw becomes zht, en-us becomes en, and ko stays ko. The
     * prefix checks are case-sensitive, so zh-HK falls through to the generic branch and becomes
     * zh.
     */
    private static String normalizeLanguage(String lang) {
        if (lang.startsWith("zh-hk")) {
            lang = lang.replace("-", "");
        } else if (lang.startsWith("zh-tw")) {
            lang = "zht";
        } else if (lang.contains("-")) {
            lang = lang.substring(0, 2);
        }
        return lang;
    }

    /**
     * Dialogs passed here are made non-cancelable, so only their buttons move the flow forward.
     * Showing is skipped while the activity is finishing, and an exception from show is logged
     * rather than crashing.
     */
    private void showDialogSafely(AlertDialog dialog) {
        // 액티비티가 종료된 뒤 다이얼로그를 띄울 때 발생하는 크래시 방지
        try {
            dialog.setCancelable(false);
            if(!isFinishing()){
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 버전 서버 API (빈 응답은 null, 그 외는 JSON)
    public static AppVersionApi versionApi() {
        // Retrofit consults converter factories in the order they were added, so
        // NullableBodyConverterFactory gets each body before Gson does. A new Retrofit instance is
        // built on every call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ServerConfig.baseUrl)
                .addConverterFactory(new NullableBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(AppVersionApi.class);
    }

    protected void checkVersion() {
        // Marking the first run as done here, at the end of the chain, keeps isFirstExecuted true
        // through the earlier permission and push steps that test it.
        prefs.markFirstExecuted();

        // The package lookup and the signature hash run on this worker thread. Retrofit's enqueue
        // then delivers its callback on the Android main thread.
        new Thread() {
            @Override
            public void run() {
                String appVersion;
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                    appVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    return;
                }

                try {
                    // The URL-encoded hash is sent along with the installed version, the platform
                    // name and the flavor. The server reports back whether the hash matched.
                    String hash = securityPolicy.getSignatureHash(LoadingActivity.this);
                    String hashEncode = URLEncoder.encode(hash, "UTF-8");

                    AppVersionApi service = versionApi();
                    service.fetchAppVersions(appVersion, "Android", hashEncode, flavor).enqueue(
                            new Callback<VersionData>() {
                                @Override
                                public void onFailure(Call<VersionData> call, Throwable t) {
                                    postMessage(1003, null);
                                }

                                @Override
                                public void onResponse(Call<VersionData> call, Response<VersionData> response) {
                                    // A failed HTTP status or an empty body shows dialog 1003, the
                                    // server-not-connected message.
                                    if (response.isSuccessful() && response.body() != null) {
                                        VersionData data = response.body();
                                        String latestVersion = data.getAppVersion();
                                        String forceUpdate = data.getAppUpdate();
                                        // Any hashMatching value other than true closes the screen
                                        // without a dialog.
                                        if (!data.getHashMatching().equals("true")) {
                                            finish();
                                            return;
                                        }
                                        // When compareVersions ranks the installed version below
                                        // the latest one, a forced update posts 1004, which offers
                                        // only the store. An optional update already offered for
                                        // this same version goes straight to main; otherwise 1001
                                        // is posted and the version is stored. For example, with
                                        // latest 1.3.0 and appUpdate empty, dialog 1001 appears
                                        // and 1.3.0 is saved; the next launch with the same latest
                                        // opens main directly.
                                        if (appVersion != null && AppUtils.compareVersions(appVersion, latestVersion) < 0) {
                                            String offeredVersion = prefs.getString("appUpdate", "");

                                            if (forceUpdate.equals("true")) {
                                                postMessage(1004, null);
                                            } else if (offeredVersion.equals(latestVersion)) {
                                                prefs.putString("appUpdate", latestVersion);
                                                openMainActivity();
                                            } else {
                                                postMessage(1001, null);
                                                prefs.putString("appUpdate", latestVersion);
                                            }
                                        } else {
                                            openMainActivity();
                                        }
                                    } else {
                                        postMessage(1003, null);
                                    }
                                }
                            });
                } catch (Exception e) {
                    // Any exception while hashing, encoding or enqueueing is reported with the
                    // same dialog as a failed request.
                    e.printStackTrace();
                    postMessage(1003, null);
                }
            }
        }.start();
    }

    /**
     * Only a first run on M or later asks for the storage, location and camera group, using
     * request code 1. onRequestPermissionsResult then continues to the push question or the
     * version check. Every other case goes straight to checkVersion.
     */
    protected void requestPermissions() {
        if (prefs.isFirstExecuted() && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this, allPermissions, 1);
            } else {
                ActivityCompat.requestPermissions(this, legacyPermissions, 1);
            }
        } else {
            // 권한 요청이 필요 없는 경우, 버전을 확인한다.
            checkVersion();
        }
    }

    // PUSH notification 사용설정 질문여부를 위해
    protected void showPushNotificationDialog()
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The positive button stores push as on; any other button stores it as off.
                // createNotificationChannel reads this flag back, so it must be stored first.
                prefs.setPushEnabled(which == DialogInterface.BUTTON_POSITIVE);

                // 푸시 구독을 반영하고 알림 채널을 만든다
                createNotificationChannel();

                checkVersion();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setMessage(R.string.push_notification_usage_description)
                .setPositiveButton(R.string.permit, listener)
                .setNegativeButton(R.string.denial, listener);

        showDialogSafely(builder.create());
    }

    /**
     * Below M there are no runtime permissions, so the chain jumps straight to the version check,
     * skipping requestPermissions and the first-run push question. From M on, the result arrives
     * in onRequestPermissionsResult with request code 0.
     */
    protected void requestPhoneStatePermission()
    {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            // marshmallow 미만은 checkVersion 호출
            checkVersion();
        }
        else
        {
            ActivityCompat.requestPermissions(this, phoneStatePermissions, 0);
        }
    }

    /**
     * Builds the dialog for a code sent through postMessage. 1001 is an optional update with store
     * or continue, 1002 (no network) and 1003 (server failure) only close the screen, and 1004 is
     * a forced update with the store as the only choice.
     */
    protected void showMessageDialog(Message msg)
    {
        DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };

        // Opens the store and then ends the whole process, not just this activity.
        DialogInterface.OnClickListener storeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 스토어에서 업데이트
                AppUtils.openStore(LoadingActivity.this, null);

                finish();
                System.exit(0);
            }
        };

        // Used only by the optional-update dialog, so the user can skip the update and continue to
        // main.
        DialogInterface.OnClickListener mainListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openMainActivity();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (msg.what) {
            case 1001: // new version info
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.new_version)
                        .setPositiveButton(R.string.ok, storeListener)
                        .setNegativeButton(R.string.close, mainListener);
                break;

            case 1002: // network is not connected
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.network_not_connected)
                        .setPositiveButton(R.string.ok, finishListener);
                break;

            case 1003: // server is not connected
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.server_not_connected)
                        .setPositiveButton(R.string.ok, finishListener);
                break;

            case 1004: // new version
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.new_version)
                        .setPositiveButton(R.string.ok, storeListener);
                break;
        }

        showDialogSafely(builder.create());
    }

    /**
     * Updates the topic subscription to match the stored push flag, then on Android O and later
     * registers the channel whose id the notification builders in FirebaseMessagingServiceManager
     * and AlarmReceiver use. Calling createNotificationChannel for an existing id does not reset
     * settings the user has changed.
     */
    protected void createNotificationChannel(){
        FirebaseMessagingServiceManager.setPushEnabled(prefs.isPushEnabled());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channelMessage = new NotificationChannel("CC6BF93B-0E5B-473B-A103-586EC322BF1C", "EventPass", NotificationManager.IMPORTANCE_DEFAULT);
            channelMessage.setDescription("EventPass");
            channelMessage.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channelMessage.setShowBadge(true);
            channelMessage.setLightColor(Color.GREEN);
            channelMessage.setVibrationPattern(new long[]{100, 200, 100, 200});
            channelMessage.enableLights(true);
            channelMessage.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channelMessage);
            }
        }
    }

    /**
     * Shown only on a first run, before any system permission prompt. Its button dismisses it and
     * starts the phone-state request.
     */
    protected void showPermissionDialog()
    {
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                permissionDialog.dismiss();
                permissionDialog = null;

                requestPhoneStatePermission();
            }
        };

        permissionDialog = new PermissionDialog(this, listener);
        permissionDialog.show();
    }

    /**
     * Can be called from any thread. The handler passes the message to showMessageDialog on the
     * main thread, or drops it if the activity is gone.
     */
    public final void postMessage(int msgId, Object obj) {
        Message msg = new Message();
        msg.what = msgId;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    protected void openMainActivity()
    {
        // 사용자가 이미 떠난 화면에서는 버전 확인 결과로 다음 화면을 열지 않는다
        if (isFinishing()) {
            return;
        }
        // The launch intent's data URI is how a notification's redirect link reaches
        // buildMainIntent.
        startActivity(buildMainIntent(this, MainActivity.class, getIntent().getData()));
        finish();
    }

    public static Intent buildMainIntent(Context context, Class<?> mainClass, Uri uri)
    {
        // The host chooses the routing. For redirect, a query starting with http replaces the
        // whole intent with an ACTION_VIEW for that URL, which drops the main class and the
        // no-animation flag. Any other redirect query, and the query of the other listed host,
        // goes to the main class as the extra mainActivityLoadUrl. For example, redirect?page=1
        // opens main with page=1. A null URI, a missing host or an unlisted host opens main with
        // no extra.
        Intent intent = new Intent(context, mainClass);
        // 화면 전환 애니메이션 없이 이동
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (uri != null && uri.getHost() != null)
        {
            Log.d("EventPass", "" + uri);
            String params = uri.getQuery();

            switch (uri.getHost()) {
                case "kakaolink":
                    intent.putExtra("mainActivityLoadUrl", params);
                    break;
                case "redirect": {
                    if(uri.getQuery() != null && uri.getQuery().startsWith("http")){
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQuery()));
                    }
                    else {
                        intent.putExtra("mainActivityLoadUrl", uri.getQuery());
                    }
                    break;
                }
            }
        }

        return intent;
    }

    /** @noinspection deprecation*/
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 전화기정보에 대한 설정창을 열었다가 왔을 경우
        int res = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // Reached on return from the settings screen opened by showSettingsDialog. If the
        // permission is now granted, the flow resumes at requestPermissions; otherwise the process
        // exits.
        if (res == PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
        } else {
            finish();
            System.exit(0);
        }
    }

    // 기본 언어 및 국가설정 처리
    public static void storeLocale(Intent intent, SecurePreferences prefs) {
        // Runs only when the launch intent has extras. The locale and region extras override the
        // device defaults, and the language is normalized before it is stored. For example, with
        // no locale extra on a device tagged en-US, the default becomes en-us and en is stored;
        // below Lollipop the default is kr.
        if (intent.getExtras() != null) {
            String defaultLanguage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? Locale.getDefault().toLanguageTag() : "kr";

            String rawLanguage = intent.getExtras().getString("locale", defaultLanguage.toLowerCase());
            String rawCountry = intent.getExtras().getString("region", java.util.Locale.getDefault().getCountry().toLowerCase());

            prefs.setCountry(rawCountry);
            prefs.setLanguage(normalizeLanguage(rawLanguage));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs must exist before storeLocale and every later flow step.
        prefs = new SecurePreferences(this);

        storeLocale(getIntent(), prefs);

        flavor = "default";

        // The referrer connection is closed as soon as setup finishes. No referrer details are
        // read, so flavor stays default.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) { referrerClient.endConnection(); }
            @Override
            public void onInstallReferrerServiceDisconnected() {}
        });

        // Runs before any path that can reach checkVersion, which builds its client from
        // ServerConfig.baseUrl.
        ServerConfig.initEndpoints(this);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // 0x00000000 is fully transparent, so with LAYOUT_FULLSCREEN the layout shows through
            // under the status bar.
            getWindow().setStatusBarColor(0x00000000);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // 단말 네트워크 접속 여부 확인
        if (!AppUtils.isNetworkConnected(this)) {
            // With no network, the flow stops at dialog 1002, whose only button finishes the
            // screen.
            postMessage(1002, null);
        }
        else {
            if (prefs.isFirstExecuted()) {
                // 앱이 최초 실행인 경우 권한획득 메시지 표시
                showPermissionDialog();
            } else {
                // 푸시 시스템이 정상 작동되는지 다시 한번 확인하는 방법
                boolean pushIsOn = NotificationManagerCompat.from(this).areNotificationsEnabled();
                // If notifications were turned off in system settings, the stored push flag is
                // cleared to match. A flag that is already off is never turned back on here.
                if (prefs.isPushEnabled()){
                    if (!pushIsOn){ //pushIsOn이 비활성이면 수신거부를 변경
                        prefs.setPushEnabled(false);
                    }
                }

                // 최초 실행이 아닌 경우, 전화기정보 권한을 확인한다.
                requestPhoneStatePermission();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Code 0 is the phone-state request. Any denied entry shows the settings dialog and stops
        // the flow; otherwise it continues to requestPermissions, and an empty grantResults array
        // also continues.
        if (requestCode == 0) {
            // PHONE STATE 에 대한 권한을 물은 경우, 획득에 실패하였을 때 설정 화면 안내를 띄운다.
            for(int grantResult : grantResults) {
                if(grantResult == PackageManager.PERMISSION_DENIED) {
                    showSettingsDialog();
                    return;
                }
            }
            requestPermissions();
        }
        else {
            // 전화기정보를 제외한 다른 권한을 물었을때, 최초 실행이면 PushNotification 사용 여부를 묻는다
            if (prefs.isFirstExecuted()) {
                showPushNotificationDialog();
            } else {
                checkVersion();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only at creation, so returning to this screen runs the
        // check again and finishes the screen when it reports true.
        if (securityPolicy.isCompromised(this)) {
            finish();
        }
    }
}

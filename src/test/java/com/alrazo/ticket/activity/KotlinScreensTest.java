package com.alrazo.ticket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import app.util.SecurePreferences;
import app.util.ServerConfig;

import com.alrazo.ticket.AppHost;
import com.alrazo.ticket.android.R;
import com.alrazo.ticket.common.AppCommon;
import com.alrazo.ticket.web.JsBridge;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class KotlinScreensTest {
    private static final String HASH = "CmpsV8vk/Vk7N4rWzL7QzM0VUrU=";
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SecurePreferences prefs = new SecurePreferences(app);
    private VersionServer server;

    @Before
    public void setUp() throws Exception {
        FirebaseMessaging.getInstance().topics.clear();
        server = AppHost.serve(AppHost.versions("1.0.0", "false", HASH));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity loading(Intent intent) {
        return Robolectric.buildActivity(AlrazoLoadingActivity.class, intent).setup().get();
    }

    private static AlertDialog waitForAlert() throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) throws InterruptedException {
        dialog.getButton(which).performClick();
        AppHost.idleUntil(() -> true);
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static Intent next(Activity activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        AppHost.idleUntil(() -> {
            found[0] = shadowOf(activity).getNextStartedActivity();
            return found[0] != null && !String.valueOf(found[0].getAction()).endsWith("REQUEST_PERMISSIONS");
        });
        return found[0];
    }

    @Test
    public void firstLaunchGuideThenPhoneCheckThenPushConsentThenMainWithTheLink() throws Exception {
        Activity activity = loading(new Intent(Intent.ACTION_VIEW, Uri.parse("EventPass://redirect?/event/7")));
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.mainLoadingIcon).getBackground()).isRunning());
        shadowOf(app).grantPermissions(PHONE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);

        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        assertTrue(prefs.isPushEnabled());
        assertTrue(FirebaseMessaging.getInstance().topics.contains("ALL"));
        assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("CC6BF93B-0E5B-473B-A103-586EC322BF1C") != null);
        Intent main = next(activity);
        assertEquals(AlrazoMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/event/7", main.getStringExtra("mainActivityLoadUrl"));
        WebView web = Robolectric.buildActivity(AlrazoMainActivity.class, main).setup().get().findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:" + server.port() + "/event/7", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void firstLaunchWithoutPhonePermissionOffersSettingsOrExit() throws Exception {
        loading(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AlertDialog dialog = waitForAlert();
        assertEquals(app.getString(R.string.read_phone_state_not_permitted), message(dialog));
        assertEquals(app.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void laterLaunchLowersPushAndBackFromSettingsGoesOnOrCloses() throws Exception {
        prefs.markFirstExecuted();
        prefs.setPushEnabled(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        for (boolean allow : new boolean[] {true, false}) {
            Activity activity = loading(null);
            assertFalse(prefs.isPushEnabled());
            click(waitForAlert(), DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
            if (allow) {
                shadowOf(app).grantPermissions(PHONE);
            }
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            AppHost.idleUntil(() -> activity.isFinishing() || shadowOf(activity).getLastRequestedPermission() != null);
            assertEquals(allow, shadowOf(activity).getLastRequestedPermission() != null);
            assertEquals(!allow, activity.isFinishing());
            shadowOf(app).denyPermissions(PHONE);
        }
    }

    private Activity laterLaunch() {
        prefs.markFirstExecuted();
        shadowOf(app).grantPermissions(PHONE);
        return loading(null);
    }

    private Activity launchAgainst(String version, String forced, String hash) throws Exception {
        server.stop();
        server = AppHost.serve(AppHost.versions(version, forced, hash));
        return laterLaunch();
    }

    private AlertDialog alertSaying(int message) throws Exception {
        AlertDialog dialog = waitForAlert();
        assertEquals(app.getString(message), message(dialog));
        return dialog;
    }

    @Test
    public void versionCheckOutcomesShowTheirDialogs() throws Exception {
        Activity forced = launchAgainst("1.1.0", "true", HASH);
        AlertDialog dialog = alertSaying(R.string.new_version);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), next(forced).getDataString());
        assertTrue(forced.isFinishing());

        Activity optional = launchAgainst("1.1.0", "false", HASH);
        click(alertSaying(R.string.new_version), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AlrazoMainActivity.class.getName(), next(optional).getComponent().getClassName());

        Activity mismatch = launchAgainst("1.0.0", "false", "other");
        click(alertSaying(R.string.app_not_verified), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mismatch.isFinishing());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.0";
        assertEquals(AlrazoMainActivity.class.getName(), next(launchAgainst("1.9.0", "true", HASH)).getComponent().getClassName());

        server.stop();
        laterLaunch();
        alertSaying(R.string.network_not_connected);
    }

    @Test
    public void compromisedDeviceStopsTheLaunch() {
        PackageInfo root = new PackageInfo();
        root.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(root);
        ShadowBuild.setTags("test-keys");
        assertTrue(loading(null).isFinishing());
        assertTrue(prefs.isFirstExecuted());
    }

    @Test
    public void networkLostWhileLoadingShowsTheAlertThenCloses() throws Exception {
        prefs.markFirstExecuted();
        Activity activity = loading(null);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AlertDialog dialog = waitForAlert();
        assertEquals(app.getString(R.string.network_not_connected), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainLoadsTheStartUrlAndServesTheBridge() throws Exception {
        AppCommon.INSTANCE.init(app);
        prefs.setUserId("u1");
        Activity activity = Robolectric.buildActivity(AlrazoMainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ServerConfig.deviceInfoUrl + "?appVersion=1.0.0"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&userId=u1&"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        activity.findViewById(R.id.container).dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(android.graphics.Insets.of(0, 0, 0, 48)).build());
        assertEquals(48, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).bottomMargin);

        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("AlrazoTicket");
        bridge.setValue("k", "v'1");
        bridge.getValue("k", "cb");
        AppHost.idleUntil(() -> true);
        assertEquals("javascript:cb('v\\u00271');", shadowOf(web).getLastEvaluatedJavascript());
        bridge.getUserId("cb");
        AppHost.idleUntil(() -> true);
        assertEquals("javascript:cb('u1');", shadowOf(web).getLastEvaluatedJavascript());
        bridge.openPopup("/event/7");
        AppHost.idleUntil(() -> true);
        assertEquals(ServerConfig.baseUrl + "/event/7", shadowOf(web).getLastLoadedUrl());
        bridge.closePopup();
        assertTrue(activity.isFinishing());
    }
}

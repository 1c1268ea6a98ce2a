/*
 * Robolectric tests drive LoadingActivity through its startup paths: no network, first-launch
 * permissions and push consent, a denied phone permission, push-flag syncing, version checks
 * against a local VersionServer, link routing, locale storage and a device check that closes the
 * screen. Each test builds a fresh SecurePreferences on the shared application and empties the
 * recorded Firebase topics first; tearDown stops any server a test started. Version tests go
 * through checkVersion, which waits until an alert shows or the activity finishes. started then
 * skips the recorded permission-request intents to reach the real launch.
 */
package com.alrazo.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import app.util.SecurePreferences;

import com.alrazo.ticket.android.R;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    /**
     * Key the test server publishes as its hash entry; with it the check goes on, while
     * hashMismatchClosesTheScreen serves "other" and the activity finishes without launching
     * anything.
     */
    private static final String HASH = "CmpsV8vk/Vk7N4rWzL7QzM0VUrU=";
    /**
     * The phone permission is requested alone with request code 0, before the full permission set
     * is requested with code 1.
     */
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by serve and stopped in tearDown; stays null in tests that never serve.
     */
    private VersionServer server;
    private SecurePreferences prefs;

    @Before
    public void setUp() {
        prefs = new SecurePreferences(app);
        // Without this, a NONE subscription left by an earlier test could satisfy the topic
        // assertion in the first-launch test.
        FirebaseMessaging.getInstance().topics.clear();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Publishes one version entry (latest version, forced flag as a string, hash) through AppHost
     * and overwrites the server field, so a test that serves twice must stop the first server
     * itself.
     */
    private void serve(String version, String forced, String hash) throws Exception {
        server = AppHost.serve(AppHost.versions(version, forced, hash));
    }

    /**
     * Idling the main looper lets a posted dialog appear; null is returned unless the latest
     * dialog is a showing AlertDialog, which the wait in checkVersion and the assertNull checks
     * depend on.
     */
    private static AlertDialog alert() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * The idle after the click runs work the button listener posts, such as finishing or starting
     * an activity, before the test asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Shadow grant state is updated before the callback so that code rechecking the permission
     * sees the same answer; the single result is 0 (granted) or -1 (denied) and pairs with the
     * first permission only.
     */
    private void answer(Activity activity, int code, boolean granted, String... permissions) {
        if (granted) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
        activity.onRequestPermissionsResult(code, permissions, new int[] {granted ? 0 : -1});
    }

    /** A later launch with the phone permission: goes straight to the version check. */
    private Activity checkVersion(Intent intent) throws Exception {
        // With the first-run flag set, the notice dialog and push consent are skipped, so setup
        // requests the phone permission at once.
        prefs.markFirstExecuted();
        Activity activity = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        answer(activity, 0, true, PHONE);
        // The version request completes asynchronously, so this polls until a dialog is up or the
        // activity is closing.
        AppHost.idleUntil(() -> alert() != null || activity.isFinishing());
        return activity;
    }

    /**
     * Robolectric records each requestPermissions call as a started intent whose action ends in
     * REQUEST_PERMISSIONS; those are skipped, and null is returned when nothing else was started.
     */
    private static Intent started(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getAction() != null && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    @Test
    public void noNetworkShowsTheAlertAndOkCloses() {
        // A null active network makes the activity treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        AlertDialog dialog = alert();
        assertEquals(app.getString(R.string.network_not_connected), message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchAsksPermissionsThenPushConsentThenChecksTheVersion() throws Exception {
        serve("1.0.0", "false", HASH);
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // On a first launch a notice dialog appears, and its OK button triggers the phone
        // permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        answer(activity, 0, true, PHONE);
        // After the phone permission is granted, the second request covers the whole
        // allPermissions array at once.
        assertEquals(LoadingActivity.allPermissions.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        answer(activity, 1, true, Manifest.permission.CAMERA);
        AlertDialog push = alert();
        assertEquals(app.getString(R.string.push_notification_usage_description), message(push));
        // Declining push consent clears the push flag, subscribes to NONE, creates the
        // notification channel and clears the first-run flag, as the next lines check.
        click(push, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(prefs.isPushEnabled());
        assertTrue(FirebaseMessaging.getInstance().topics.contains("NONE"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("CC6BF93B-0E5B-473B-A103-586EC322BF1C"));
        assertFalse(prefs.isFirstExecuted());
        // The served 1.0.0 matches the installed version, so no update alert appears and the
        // activity goes on to MainActivity.
        AppHost.idleUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void deniedPhonePermissionOffersSettingsAndRechecksOnReturn() {
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Denying the phone permission shows an alert whose positive button opens app settings and
        // whose negative button reads Cancel.
        answer(activity, 0, false, PHONE);

        AlertDialog dialog = alert();
        assertEquals(app.getString(R.string.read_phone_state_not_permitted), message(dialog));
        assertEquals(app.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = started(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(app).grantPermissions(PHONE);
        // Coming back from settings, with the permission now granted, makes the activity recheck
        // and move on to the full request, code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void laterLaunchLowersThePushFlagWhenNotificationsAreOff() {
        // A later launch with push stored on while system notifications are off lowers the stored
        // flag during setup, then still asks for the phone permission.
        prefs.markFirstExecuted();
        prefs.setPushEnabled(true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();

        assertFalse(prefs.isPushEnabled());
        assertEquals(PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void optionalUpdateAsksOnceThenGoesOn() throws Exception {
        // 1.1.0, not forced, is newer than the installed 1.0.0, so the optional new_version alert
        // shows; its negative button goes on to MainActivity.
        serve("1.1.0", "false", HASH);
        Activity activity = checkVersion(null);
        AlertDialog dialog = alert();
        assertEquals(app.getString(R.string.new_version), message(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());

        // A second launch against the same server shows no alert, so the declined offer is not
        // repeated.
        Activity again = checkVersion(null);
        assertNull(alert());
        assertEquals(MainActivity.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateOffersOnlyTheStore() throws Exception {
        serve("1.9.0", "true", HASH);
        // Installed 1.10.0 against a forced 1.9.0 goes straight to MainActivity, so versions
        // compare part by part as numbers (10 > 9), not as text; a forced 1.11.0 then shows an
        // alert with no negative button.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.0";
        assertEquals(MainActivity.class.getName(), started(checkVersion(null)).getComponent().getClassName());
        // serve overwrites the field, so the first server is stopped here.
        server.stop();
        serve("1.11.0", "true", HASH);
        checkVersion(null);
        AlertDialog dialog = alert();
        assertEquals(app.getString(R.string.new_version), message(dialog));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void serverDownOrErrorShowsServerNotConnected() throws Exception {
        serve("1.0.0", "false", HASH);
        // A stopped server makes the request fail, and the activity reports server_not_connected.
        server.stop();
        checkVersion(null);
        assertEquals(app.getString(R.string.server_not_connected), message(alert()));

        // A reachable server with empty hashKeys and versions also ends in server_not_connected;
        // the dialog reset makes alert() see only the new dialog.
        server = AppHost.serve(Files.writeString(Files.createTempFile("v", ".json"), "{\"hashKeys\":[],\"versions\":[]}"));
        ShadowDialog.reset();
        checkVersion(null);
        assertEquals(app.getString(R.string.server_not_connected), message(alert()));
    }

    @Test
    public void hashMismatchClosesTheScreen() throws Exception {
        serve("1.0.0", "false", "other");
        Activity activity = checkVersion(null);
        assertTrue(activity.isFinishing());
        assertNull(started(activity));
    }

    @Test
    public void linksRouteToMainOrTheBrowser() throws Exception {
        serve("1.0.0", "false", HASH);
        // A redirect link whose query is a path opens MainActivity with that path in
        // mainActivityLoadUrl, a full https query opens an ACTION_VIEW intent on that URL, and the
        // kakaolink host routes a path the same way as redirect.
        Intent main = started(checkVersion(new Intent(Intent.ACTION_VIEW, Uri.parse("EventPass://redirect?/some/path"))));
        assertEquals("/some/path", main.getStringExtra("mainActivityLoadUrl"));

        Intent browser = started(checkVersion(new Intent(Intent.ACTION_VIEW, Uri.parse("EventPass://redirect?https://example.org/a"))));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a", browser.getDataString());

        Intent kakao = started(checkVersion(new Intent(Intent.ACTION_VIEW, Uri.parse("EventPass://kakaolink?/event/7"))));
        assertEquals(MainActivity.class.getName(), kakao.getComponent().getClassName());
        assertEquals("/event/7", kakao.getStringExtra("mainActivityLoadUrl"));
    }

    @Test
    public void localeAndRegionExtrasAreNormalisedAndStored() {
        // Pairs of locale extra and stored language: zh-hk becomes zhhk, zh-tw becomes zht, pt-BR
        // becomes pt, ko is kept; create alone is enough, and the region extra is stored as given.
        String[][] cases = {{"zh-hk", "zhhk"}, {"zh-tw", "zht"}, {"pt-BR", "pt"}, {"ko", "ko"}};
        for (String[] c : cases) {
            Robolectric.buildActivity(LoadingActivity.class,
                    new Intent().putExtra("locale", c[0]).putExtra("region", "tw")).create();
            assertEquals(c[1], prefs.getLanguage());
            assertEquals("tw", prefs.getCountry());
        }
    }

    @Test
    public void compromisedDeviceClosesOnResume() {
        // With this package installed and the build tagged test-keys, setup, which runs through
        // resume, leaves the activity finishing.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.topjohnwu.magisk"));
        ShadowBuild.setTags("test-keys");
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        assertTrue(controller.get().isFinishing());
    }

    /**
     * installPackage only needs the package name here.
     */
    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}

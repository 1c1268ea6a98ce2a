/*
 * Robolectric tests cover MainActivity and its shared static webView: the device-info start URL,
 * how a link extra is loaded on a first or later screen, the loading, popup and network-alert
 * overlays, back handling, SSL errors, the file chooser, geolocation prompts and full-screen
 * video. Robolectric's WebView only records loads, so pageFinished calls the activity's client
 * with the last loaded URL to simulate a finished page. Before each test the activity registry is
 * replaced and ServerConfig endpoints are initialised, so screen counts and URLs don't carry over.
 * Callback results from the web client and chrome client are collected in received, in arrival
 * order.
 */
package com.alrazo.ticket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;

import app.util.ActivityRegistry;
import app.util.ServerConfig;

import com.alrazo.ticket.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects SSL handler calls, file chooser results, geolocation answers and the hide callback,
     * in the order they arrive.
     */
    private final List<Object> received = new ArrayList<>();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The connected network at construction time is kept so setOnline(true) can restore it after
     * going offline.
     */
    private final NetworkInfo network = cm.getActiveNetworkInfo();

    @Before
    public void setUp() {
        // A fresh registry makes the count start at zero, which the count checks and the
        // first-versus-second screen behaviour rely on.
        MainActivity.activityCounter = new ActivityRegistry();
        ServerConfig.initEndpoints(app);
    }

    private static MainActivity start(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Without a link the intent carries no mainActivityLoadUrl extra at all; setup runs the
        // activity through resume.
        return Robolectric.buildActivity(MainActivity.class, link == null ? intent : intent.putExtra("mainActivityLoadUrl", link))
                .setup().get();
    }

    private static String lastUrl() {
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    private static void pageFinished(MainActivity activity) {
        // The shadow WebView fires no page callbacks, so finishing is simulated by calling the
        // activity's client directly.
        activity.webViewClient.onPageFinished(MainActivity.webView, lastUrl());
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void setOnline(boolean online) {
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    private WebChromeClient chrome() {
        return shadowOf(MainActivity.webView).getWebChromeClient();
    }

    @Test
    public void startLoadsTheDeviceInfoPageBehindTheLoadingOverlay() {
        MainActivity activity = start(null);

        // The start URL carries the app version 1.0.0, an empty push token and the device id, then
        // ends with the device type, OS value and bar and notch flags.
        assertTrue(lastUrl().startsWith(ServerConfig.deviceInfoUrl + "?appVersion=1.0.0&devicePushToken=&deviceId="));
        assertTrue(lastUrl().endsWith("&deviceType=Android&deviceOs=15&deviceBarYn=false&deviceNotchYn=false"));
        assertTrue(shown(activity, R.id.mainLoadingView));
        // The settings forbid mixed content, so https pages can't pull in http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, MainActivity.webView.getSettings().getMixedContentMode());
        pageFinished(activity);
        // The loading overlay stays up until the first page finishes.
        assertFalse(shown(activity, R.id.mainLoadingView));
        assertEquals(1, MainActivity.activityCounter.count());
        // Building and destroying another screen leaves the count at 1, so registering on create
        // and removing on destroy balance.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(1, MainActivity.activityCounter.count());
    }

    @Test
    public void ownLinkOpensOnceAfterTheFirstPage() {
        // On the first screen the link waits for the device-info page, then loads once with
        // baseUrl prepended; a later finished page does not load it again.
        MainActivity activity = start("/event/7");
        assertTrue(lastUrl().startsWith(ServerConfig.deviceInfoUrl));

        pageFinished(activity);
        assertEquals(ServerConfig.baseUrl + "/event/7", lastUrl());
        MainActivity.webView.loadUrl(ServerConfig.baseUrl + "/other");
        pageFinished(activity);
        assertEquals(ServerConfig.baseUrl + "/other", lastUrl());
    }

    @Test
    public void linkOnASecondScreenOpensAtOnceWithThePopupOverlay() {
        start(null);
        // With a screen already open, the link loads at once under the popup overlay, which hides
        // when the page finishes; a link that already starts with baseUrl is loaded unchanged.
        MainActivity second = start("/event/7");

        assertEquals(ServerConfig.baseUrl + "/event/7", lastUrl());
        assertTrue(shown(second, R.id.mainPopupView));
        pageFinished(second);
        assertFalse(shown(second, R.id.mainPopupView));
        start(ServerConfig.baseUrl + "/event/8");
        assertEquals(ServerConfig.baseUrl + "/event/8", lastUrl());
    }

    @Test
    public void foreignLinkIsNotOpened() {
        // A link on another host is not loaded; the device-info page stays the last URL.
        MainActivity activity = start("https://elsewhere.example/x");
        pageFinished(activity);
        assertTrue(lastUrl().startsWith(ServerConfig.deviceInfoUrl));
    }

    @Test
    public void backGoesBackThenAsksTwiceOnTheLastScreen() {
        MainActivity activity = start(null);
        // While the page can go back, back goes back in the WebView; on the last page the first
        // press shows a toast and only the second finishes.
        shadowOf(MainActivity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(MainActivity.webView).getGoBackInvocations());

        shadowOf(MainActivity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(app.getString(R.string.back_key_pressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesAtOnceWithTwoScreens() {
        // With two screens open, back on the second finishes it at once; resuming the first makes
        // the static webView point at the first screen's own view again.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity second = start(null);
        second.onBackPressed();
        assertTrue(second.isFinishing());
        first.pause().resume();
        assertEquals(first.get().findViewById(R.id.mainWebView), MainActivity.webView);
    }

    @Test
    public void pageErrorShowsTheNetworkAlertWhichReloadsOnceOnline() {
        MainActivity activity = start(null);
        // Any received error brings up the network alert over the page.
        activity.webViewClient.onReceivedError(MainActivity.webView, -6, "refused", lastUrl());
        assertTrue(shown(activity, R.id.networkAlertView));

        // While offline, confirm keeps the alert; once online it hides the alert and reloads the
        // device-info page.
        setOnline(false);
        activity.findViewById(R.id.confirm_btn).performClick();
        assertTrue(shown(activity, R.id.networkAlertView));
        // Loading a blank page first proves the device-info URL in the last assertion comes from
        // the confirm reload.
        MainActivity.webView.loadUrl("about:blank");
        setOnline(true);
        activity.findViewById(R.id.confirm_btn).performClick();
        assertFalse(shown(activity, R.id.networkAlertView));
        assertTrue(lastUrl().startsWith(ServerConfig.deviceInfoUrl));
    }

    @Test
    public void linkTappedOfflineIsHeldAndTheAlertShows() {
        MainActivity activity = start(null);
        // Online, false lets the WebView load the link itself; offline, true blocks it and shows
        // the network alert.
        assertFalse(activity.webViewClient.shouldOverrideUrlLoading(MainActivity.webView, "https://x.example/"));
        setOnline(false);
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(MainActivity.webView, "https://x.example/"));
        assertTrue(shown(activity, R.id.networkAlertView));
    }

    @Test
    public void certificateErrorIsCancelled() {
        MainActivity activity = start(null);
        // Both buttons of the untrusted-certificate dialog lead to cancel, so the handler is
        // cancelled twice and never proceeds; the SslError passed is null.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            activity.webViewClient.onReceivedSslError(MainActivity.webView, new SslErrorHandler() {
                @Override
                public void proceed() {
                    received.add("proceed");
                }

                @Override
                public void cancel() {
                    received.add("cancel");
                }
            }, null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.security_certification_not_trusted), shadowOf(dialog).getMessage().toString());
            dialog.getButton(which).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("cancel", "cancel"), received);
    }

    private void chooseFile(MainActivity activity) {
        // received::add acts as the page's callback and records the Uri array or null that the
        // activity hands back.
        chrome().onShowFileChooser(MainActivity.webView, received::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    @Test
    public void fileChooserAsksPermissionsThenHandsTheChoiceToThePage() {
        MainActivity activity = start(null);
        chooseFile(activity);
        // Choosing a file first asks for the camera and media-image permissions in one request.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // With both granted, a chooser starts whose second initial intent is a camera capture
        // writing to a content URI; a RESULT_OK with no data hands the page that capture URI.
        activity.onRequestPermissionsResult(0, new String[2], new int[] {0, 0});

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(2, ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)).length);
        Intent capture = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[1];
        assertEquals("content", capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getScheme());
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, (Uri[]) received.get(0));
    }

    @Test
    public void fileChooserDeniedOrBackGivesThePageNull() {
        MainActivity activity = start(null);
        chooseFile(activity);
        // One denied result gives the page null without a chooser; a second chooser dismissed by
        // back also gives null, and back is used for that instead of finishing the activity.
        activity.onRequestPermissionsResult(0, new String[2], new int[] {0, -1});
        chooseFile(activity);
        activity.onBackPressed();
        assertEquals(2, received.size());
        assertNull(received.get(0));
        assertNull(received.get(1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageLocationRequestIsAllowedWhenGranted() {
        MainActivity activity = start(null);
        // Records the origin joined with the allow flag, so a granted prompt reads as the origin
        // followed by true.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> received.add(origin + allow);
        chrome().onGeolocationPermissionsShowPrompt("https://a.example", callback);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A granted location permission answers the page's prompt with allow true.
        activity.onRequestPermissionsResult(0, new String[1], new int[] {0});
        assertEquals(List.of("https://a.exampletrue"), received);
    }

    @Test
    public void fullScreenVideoRotatesAndHidingRestoresPortrait() {
        MainActivity activity = start(null);
        View video = new View(activity);
        // The video is wrapped in a container added to the decor view, and orientation follows the
        // sensor; hiding removes the container, restores portrait and runs the page's hide
        // callback once.
        chrome().onShowCustomView(video, () -> received.add("hidden"));
        assertTrue(video.getParent().getParent() == activity.getWindow().getDecorView());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        chrome().onHideCustomView();
        assertNull(video.getParent().getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(List.of("hidden"), received);
    }
}

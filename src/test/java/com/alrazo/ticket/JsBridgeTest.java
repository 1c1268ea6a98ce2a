/*
 * Robolectric tests for the bridge that MainActivity registers on its web view as "AlrazoTicket".
 * Each test calls bridge methods as the page would, then runs the main looper. It then checks what
 * reached the page, either cb('…') or alrazoAppCallback(name, …), along with the activities,
 * dialogs, broadcasts and stored values that resulted. Permission prompts are answered by
 * delivering a result to the request the activity started.
 */
package com.alrazo.ticket;
import static android.content.Intent.*;
import static android.provider.CalendarContract.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.*;
import android.webkit.CookieManager;
import app.util.*;
import com.alrazo.ticket.android.R;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
  private Application app;
  private MainActivity activity;
  private JsBridge bridge;

  @Before
  public void setUp() {
    // This is static or singleton state, so it is reset to keep earlier tests from leaving
    // registrations or topics behind.
    MainActivity.activityCounter = new ActivityRegistry();
    FirebaseMessaging.getInstance().topics.clear();
    app = RuntimeEnvironment.getApplication();
    // Endpoints are set before the activity starts, since relative popup paths resolve against the
    // base URL.
    ServerConfig.initEndpoints(app);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = (JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface("AlrazoTicket");
  }

  private String js() {
    // Runs the bridge's scripts posted to the main looper before reading the last one.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(MainActivity.webView).getLastEvaluatedJavascript();
  }

  private String appCallback(String name) throws JSONException {
    String s = js();
    // 29 is the length of the prefix. The rest is parsed as a JSON array: the callback name first,
    // then a value that is null when absent.
    assertEquals("javascript:alrazoAppCallback(", s.substring(0, 29));
    JSONArray a = new JSONArray("[" + s.substring(29, s.length() - 1) + "]");
    assertEquals(name, a.getString(0));
    return a.optString(1, null);
  }

  // what reached the page's cb(), checked escaped
  private String cb() throws JSONException {
    // 15 and 3 are the lengths of "javascript:cb('" and "');", so arg is exactly the quoted text.
    String s = js(), arg = s.substring(15, s.length() - 3);
    assertEquals("javascript:cb('" + arg + "');", s);
    // Only word characters, backslashes, spaces, dots and hyphens may appear, so quotes, '<', '@'
    // and ':' must arrive escaped; JSON string rules then decode them.
    assertTrue(arg, arg.matches("[\\w\\\\ .-]*"));
    return (String) new JSONTokener("\"" + arg + "\"").nextValue();
  }

  private static void assertJson(String actual, String... kv) throws JSONException {
    JSONObject a = new JSONObject(actual);
    // The object must have exactly one key for each pair, and each value is compared as a string.
    assertEquals(actual, kv.length / 2, a.length());
    for (int i = 0; i < kv.length; i += 2) assertEquals(kv[i + 1], a.getString(kv[i]));
  }

  private Intent started() {
    return shadowOf(activity).getNextStartedActivity();
  }

  private Intent peek() {
    // Unlike started, this leaves the intent queued, so the next uri call still checks it.
    return shadowOf(activity).peekNextStartedActivity();
  }

  private String uri() {
    Intent i = started();
    return i.getAction() + " " + i.getDataString();
  }

  private void install(String pkg) {
    ComponentName c = new ComponentName(pkg, "M");
    IntentFilter f = new IntentFilter(ACTION_MAIN);
    f.addCategory(CATEGORY_LAUNCHER);
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    pm.addActivityIfNotPresent(c);
    pm.addIntentFilterForActivity(c, f);
  }

  private void answer(boolean grant) {
    String[] p = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    if (grant) shadowOf(app).grantPermissions(p); else shadowOf(app).denyPermissions(p);
    // -1 is RESULT_OK. The extras carry the permission names and a result of 0 if granted or -1 if
    // denied, as the activity-result permission contract expects.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", p)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? 0 : -1}));
  }

  private void settingsDialog(int message) {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(d.isShowing());
    assertEquals(app.getString(message), shadowOf(d).getMessage().toString());
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    js();
  }

  @Test
  public void storedValues() throws Exception {
    bridge.setValue("k", "A'1</script>");
    bridge.getValue("k", "cb");
    // A quote and a closing script tag reach the page unchanged.
    assertEquals("A'1</script>", cb());
    bridge.setUserId("kim@x.kr");
    bridge.getUserId("cb");
    assertEquals("kim@x.kr", cb());
    bridge.setAutoLogin(true);
    bridge.getAutoLogin("cb");
    assertEquals("true", cb());
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
    new SecurePreferences(app).setDeviceToken("tok:1");
    bridge.getDeviceInfo("cb");
    // Device info has exactly these four keys. The ID comes from ANDROID_ID once phone state is
    // granted, and the token was saved through a separate SecurePreferences instance.
    assertJson(cb(), "appVersion", "1.0.0", "deviceId", "dev1", "manufacturer", Build.MANUFACTURER, "deviceToken", "tok:1");
  }

  @Test
  public void pageControl() {
    ShadowWebView web = shadowOf(MainActivity.webView);
    bridge.setLogout();
    js();
    assertTrue(web.wasClearHistoryCalled());
    web.pushEntryToHistory("a");
    web.pushEntryToHistory("b");
    bridge.historyClear();
    js();
    assertFalse(MainActivity.webView.canGoBack());
    web.pushEntryToHistory("c");
    web.pushEntryToHistory("d");
    bridge.goBack();
    js();
    // With two history entries, goBack steps back once and does not finish the activity.
    assertEquals(1, web.getGoBackInvocations());
    bridge.openPopup("/e/7");
    // A relative path is joined to the base URL; a full URL loads unchanged.
    assertEquals("https://app-server.example/e/7", web.getLastLoadedUrl());
    bridge.openPopup("https://o.example/x");
    assertEquals("https://o.example/x", web.getLastLoadedUrl());
    bridge.closePopup();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void rebootAndSetLang() {
    CookieManager cm = CookieManager.getInstance();
    String url = "https://a.example";
    cm.setCookie(url, "sid=1");
    cm.setCookie(url, "keep=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    bridge.reboot();
    // Reboot drops the session cookie but keeps the cookie that has an expiry date.
    assertEquals("keep=1", cm.getCookie(url));
    Intent i = started();
    ComponentName main = new ComponentName(app, MainActivity.class);
    assertEquals(main, i.getComponent());
    // The mask keeps only the new-task and clear-task bits, and both must be set.
    assertEquals(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK, i.getFlags() & 0x10008000);
    bridge.setLang("JP", "ja");
    // setLang saves the country and language, then restarts MainActivity the same way.
    assertEquals("JP ja", new SecurePreferences(app).getCountry() + " " + new SecurePreferences(app).getLanguage());
    assertEquals(main, started().getComponent());
  }

  @Test
  public void outsideApps() throws Exception {
    bridge.externalLink("https://t.example/a");
    assertEquals(ACTION_VIEW + " https://t.example/a", uri());
    bridge.openApp("p://open", "com.p");
    assertEquals(ACTION_VIEW + " p://open", uri());
    install("com.p");
    bridge.openApp("p://open", "com.p");
    assertEquals(ACTION_VIEW + " market://details?id=com.p", uri());
    String at = "2025-05-01 19:30", end = "2025-05-01 21:00";
    bridge.setCal("Show", at, end);
    Intent i = peek();
    long t = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(at).getTime();
    // The begin time is parsed as local "yyyy-MM-dd HH:mm". The end, 21:00, is 90 minutes after
    // 19:30: 90 × 60,000 = 5,400,000 ms.
    assertEquals("Show " + t + " " + (t + 5400000), i.getStringExtra(Events.TITLE) + " "
        + i.getLongExtra(EXTRA_EVENT_BEGIN_TIME, 0) + " " + i.getLongExtra(EXTRA_EVENT_END_TIME, 0));
    assertEquals(ACTION_INSERT + " " + Events.CONTENT_URI, uri());
    bridge.setCal("Show", "tomorrow", end);
    assertNull(started());
    bridge.setCall("0212");
    assertEquals(ACTION_DIAL + " tel:0212", uri());
    bridge.setSms("Hi");
    assertEquals("Hi", peek().getStringExtra("sms_body"));
    // The SMS has an empty recipient and carries its text in the sms_body extra.
    assertEquals(ACTION_SENDTO + " smsto:", uri());
    String maps = "com.google.android.apps.maps";
    bridge.setMap("Hall", "37.5", "127.0");
    // Without the maps package installed, its store page opens. Once it is installed, a geo URI
    // with the coordinates and label goes to that package.
    assertEquals(ACTION_VIEW + " market://details?id=" + maps, uri());
    install(maps);
    bridge.setMap("Hall", "37.5", "127.0");
    assertEquals(maps, peek().getPackage());
    assertEquals(ACTION_VIEW + " " + Uri.parse("geo:0,0?q=37.5,127.0 (Hall)"), uri());
  }

  @Test
  public void downLoadQr() throws Exception {
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    dir.mkdirs();
    bridge.downLoadQr("qr");
    // Denying the requested permission writes no file and sends no broadcast.
    answer(false);
    assertEquals(0, dir.listFiles().length);
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    bridge.downLoadQr("qr");
    answer(true);
    File[] f = dir.listFiles();
    byte[] b = Files.readAllBytes(f[0].toPath());
    // If granted, exactly one .jpg appears, starting with the JPEG start marker, and a media scan
    // is requested for it.
    assertTrue(f.length == 1 && f[0].getName().endsWith(".jpg") && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8);
    Intent sent = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(ACTION_MEDIA_SCANNER_SCAN_FILE + Uri.fromFile(f[0]), sent.getAction() + sent.getData());
  }

  @Test
  public void setPush() throws Exception {
    SecurePreferences prefs = new SecurePreferences(app);
    Set<String> topics = FirebaseMessaging.getInstance().topics;
    bridge.setPush(true, "cb");
    // Enabling push reports "true" to cb, stores it and subscribes to ALL.
    assertEquals("true true [ALL]", cb() + " " + prefs.isPushEnabled() + " " + topics);
    bridge.setPush(false);
    // Disabling push stores false and adds NONE. The topic set still holds ALL, and no dialog
    // appears.
    assertEquals("false [ALL, NONE]", prefs.isPushEnabled() + " " + topics);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    prefs.setPushEnabled(true);
    topics.clear();
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    Thread page = new Thread(() -> bridge.setPush(true, "cb"));
    page.start();
    page.join();
    // With system notifications blocked, cb gets "false", push is stored off and only NONE is
    // subscribed.
    assertEquals("false false [NONE]", cb() + " " + prefs.isPushEnabled() + " " + topics);
    settingsDialog(R.string.push_not_permitted);
    Intent i = started();
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS " + app.getPackageName(),
        i.getAction() + " " + i.getStringExtra("android.provider.extra.APP_PACKAGE"));
  }

  @Test
  public void locationGranted() throws Exception {
    ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));
    Location loc = new Location("gps");
    loc.setLatitude(37.5);
    loc.setLongitude(127.0);
    lm.setProviderEnabled("gps", true);
    lm.setLastKnownLocation("gps", loc);
    lm.setLocationEnabled(false);
    bridge.requestLocation("near");
    assertEquals("android.permission.ACCESS_FINE_LOCATION", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    answer(true);
    Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.getAction());
    // Permission is granted but location is off, so the location settings screen opens for a
    // result and the page is told loading ended, with no argument.
    assertNull(appCallback("etcLoadingEnd"));
    lm.setLocationEnabled(true);
    shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, null);
    // Returning with location on sends the coordinates as strings, the permission as "allow" and
    // the page type given to requestLocation.
    assertJson(appCallback("getLocationData"), "permission", "allow", "lat", "37.5", "lng", "127.0", "pagetype", "near");
    bridge.requestLocationData("x");
    // requestLocationData replies through the page's getLocationData function with exactly these
    // three arguments.
    assertEquals("javascript:getLocationData('null','null','true');", js());
  }

  @Test
  public void locationDeniedOrCancelled() throws Exception {
    bridge.requestLocation("near");
    answer(false);
    // First denial: type "1" with the location alert text, and no dialog.
    assertJson(appCallback("requestLocation"), "type", "1", "content", app.getString(R.string.push_location_alert));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    bridge.requestLocation("near");
    answer(false);
    settingsDialog(R.string.location_not_permitted);
    // A second denial shows the settings dialog. Its button reports type "0" with empty content
    // and opens this app's details screen.
    assertJson(appCallback("requestLocation"), "type", "0", "content", "");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + app.getPackageName(), uri());
    bridge.requestLocation("near");
    activity.onBackPressed();
    // Backing out of the prompt ends loading with no argument and shows no toast.
    assertNull(appCallback("etcLoadingEnd"));
    assertNull(ShadowToast.getLatestToast());
  }

  private String kakao(String link, String webLink) {
    bridge.kakaolinkFeed("Concert", "Tonight", "i.png", link, webLink, "com.kakao.talk");
    Intent i = started();
    return i.getPackage() + " " + i.getDataString() + " " + i.getStringExtra(EXTRA_TEXT);
  }

  @Test
  public void kakaolinkFeed() {
    // Without that package installed, the store page opens, with no target package and no text.
    assertEquals("null market://details?id=com.kakao.talk null", kakao("a://e", "https://m.e"));
    install("com.kakao.talk");
    String send = "com.kakao.talk null Concert\nTonight";
    assertEquals(send + "\nView in the app\nView on the web", kakao("a://e", "https://m.e"));
    assertEquals(send + "\nView on the web", kakao("", "https://m.e"));
    // The text is the title and the description on separate lines, plus one line for each
    // non-empty link.
    assertEquals(send + "\nView in the app", kakao("a://e", ""));
  }

  @Test
  public void tmapKeyRefusedStartsNothing() {
    bridge.tmapInvokeRoute("Hall", "37.5", "127.0");
    assertNull(started());
  }
}

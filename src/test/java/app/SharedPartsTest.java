/*
 * Robolectric tests for the shared helpers: encrypted preferences, the signature and root policy,
 * server endpoints, the nullable-body Retrofit converter, the AppUtils intent and network helpers,
 * the activity registry, the array helpers and crash reporting. Each test sets framework state
 * through shadows, such as qualifiers, permissions, signatures, installed activities and the
 * active network, then calls the real helper. setUp takes the application and its package manager
 * shadow fresh for each test.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.provider.Settings;

import app.network.*;
import app.security.SecurityPolicy;
import app.util.*;
import app.util2.*;

import com.alrazo.ticket.MainActivity;
import com.alrazo.ticket.common.TicketApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.EOFException;
import java.security.MessageDigest;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {
    private Application app;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = shadowOf(app.getPackageManager());
    }

    /**
     * Reads the stored text straight from the "secure_prefs" file, bypassing SecurePreferences, to
     * see what actually lands on disk; it returns null when the key is absent.
     */
    private String raw(String key) {
        return app.getSharedPreferences("secure_prefs", 0).getString(key, null);
    }

    /**
     * Adds a fake activity in pkg with one intent filter, so package queries treat pkg as
     * installed and able to handle that action.
     */
    private void install(String pkg, String action, String category, String scheme) {
        ComponentName c = new ComponentName(pkg, pkg + ".A");
        IntentFilter f = new IntentFilter(action);
        f.addCategory(category);
        if (scheme != null) f.addDataScheme(scheme);
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, f);
    }

    /**
     * Pops the next started activity and returns its data URI, or null when nothing was started.
     */
    private String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }

    @Test
    public void securePreferencesEncryptAndFallBack() throws Exception {
        RuntimeEnvironment.setQualifiers("ko-rKR");
        SecurePreferences p = new SecurePreferences(app);
        assertTrue(p.isFirstExecuted() && !p.isPushEnabled());
        p.setUserId("u42");
        p.markFirstExecuted();
        p.setPushEnabled(true);
        assertEquals("KR/ko", p.getCountry() + "/" + p.getLanguage());
        // Without READ_PHONE_STATE, the device ID is empty and nothing is written under
        // "deviceID".
        assertEquals("", p.getDeviceId());
        assertNull(raw("deviceID"));
        RuntimeEnvironment.setQualifiers("fr-rFR");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d2");
        // This second instance runs under fr-FR but still reports KR/ko, so the locale is saved on
        // first use and not read each time. The stored user ID never holds the plain text.
        SecurePreferences q = new SecurePreferences(app);
        assertEquals("u42", q.getUserId());
        assertFalse(raw("userID").contains("u42"));
        assertTrue(!q.isFirstExecuted() && q.isPushEnabled());
        assertEquals("KR/ko", q.getCountry() + "/" + q.getLanguage());
        // Once the permission is granted, the device ID comes from ANDROID_ID.
        assertEquals("a1d2", q.getDeviceId());
    }

    @Test
    public void securityPolicyRootAndSignature() throws Exception {
        SecurityPolicy policy = new SecurityPolicy();
        ShadowBuild.setTags("release-keys,test-keys");
        // Having test-keys in the build tags does not by itself make the device count as
        // compromised.
        assertFalse(policy.isCompromised(app));
        PackageInfo info = pm.getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("0a0b"), new Signature("0102")};
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(new byte[] {10, 11});
        // Only the first of the two signatures is hashed: SHA-1 of its bytes, then Base64.
        assertEquals(Base64.getEncoder().encodeToString(sha1), policy.getSignatureHash(app));
        info.signatures = null;
        assertEquals("", policy.getSignatureHash(app));
    }

    private String endpoint(String host) {
        // A host override is read from the preferences file named after the package, under "host".
        // Every device-info endpoint must equal baseUrl plus "/s/devices/info".
        if (host != null) app.getSharedPreferences(app.getPackageName(), 0).edit().putString("host", host).commit();
        ServerConfig.initEndpoints(app);
        assertEquals(ServerConfig.baseUrl + "/s/devices/info", ServerConfig.deviceInfoUrl);
        return ServerConfig.baseUrl;
    }

    @Test
    public void serverConfigHttpsOnlyForKnownHosts() {
        assertEquals("https://app-server.example", endpoint(null));
        assertEquals("https://app-server-dev.example", endpoint("app-server-dev.example"));
        // With no override, the default host is used over https. A named host also gets https,
        // while an address with a port gets plain http.
        assertEquals("http://10.0.2.2:8080", endpoint("10.0.2.2:8080"));
    }

    @Test
    public void emptyBodyIsNullOthersGoToNextConverter() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // Converter order matters: the nullable-body factory is asked first, and Gson only
            // handles what that factory passes on.
            AppVersionApi api = new Retrofit.Builder().baseUrl(server.url("/"))
                    .addConverterFactory(new NullableBodyConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create()).build().create(AppVersionApi.class);
            server.enqueue(new MockResponse().setBody(""));
            server.enqueue(new MockResponse().setBody("{\"appVersion\":\"2.0.0\"}"));
            server.enqueue(new MockResponse().setChunkedBody("", 8));
            assertNull(api.fetchAppVersions("1", "A", "", "").execute().body());
            assertEquals("2.0.0", api.fetchAppVersions("1", "A", "", "").execute().body().getAppVersion());
            // An empty body sent with chunked encoding is not treated as empty: reading it fails
            // with EOFException.
            assertThrows(EOFException.class, () -> api.fetchAppVersions("1", "A", "", "").execute());
        }
    }

    private boolean network(NetworkInfo.State state) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        return AppUtils.isNetworkConnected(app);
    }

    @Test
    public void appUtils() {
        // Values are form-encoded: a space becomes '+', '&' becomes %26, and null gives an empty
        // value.
        assertEquals("q=a+b%26c", AppUtils.formatQueryParam("q", "a b&c"));
        assertEquals("u=", AppUtils.formatQueryParam("u", null));
        Activity act = Robolectric.buildActivity(Activity.class).create().get();
        String uri = "intent://s/#Intent;scheme=zx;package=z.app;component=z.app/.S;end";
        assertTrue(AppUtils.launchIntentUri(act, uri, "z.app", true));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("zx://s/", i.getDataString());
        // The started intent carries the browsable category, and its explicit component has been
        // dropped.
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE) && i.getComponent() == null);
        install("z.app", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // Once z.app has a launcher activity, true returns false and starts nothing, false starts
        // the link, and null returns false.
        assertFalse(AppUtils.launchIntentUri(act, uri, "z.app", true));
        assertNull(started());
        assertTrue(AppUtils.launchIntentUri(act, uri, "z.app", false));
        assertEquals("zx://s/", started());
        assertFalse(AppUtils.launchIntentUri(act, uri, "z.app", null));
        AppUtils.openStore(act, "z.app");
        assertEquals("market://details?id=z.app", started());
        shadowOf(app).checkActivities(true);
        install("b.app", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        AppUtils.openStore(act, null);
        // With activity checks on and only an https handler present, the store link falls back to
        // the web store page. A null package means this app's own page.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), started());
        ShadowBuild.setModel("LM-G710N");
        assertTrue(AppUtils.isLgG710Device());
        ShadowBuild.setModel("SM-G710");
        assertFalse(AppUtils.isLgG710Device());
        // A connecting network counts as disconnected, and a null context gives false instead of
        // throwing.
        assertFalse(network(NetworkInfo.State.CONNECTING) || AppUtils.isNetworkConnected(null));
        assertTrue(network(NetworkInfo.State.CONNECTED));
    }

    @Test
    public void registryArraysAndHolder() {
        ActivityRegistry r = new ActivityRegistry();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        r.register(a);
        r.register(a);
        r.unregister(a);
        // Duplicate registrations are counted separately: two registers and one unregister leave a
        // count of 1.
        assertEquals(1, r.count());
        String[] names = {"a", null};
        assertTrue(ArrayUtils.contains(names, null) && ArrayUtils.contains(names, "a"));
        assertFalse(ArrayUtils.contains(names, "b") || ArrayUtils.contains(null, "a"));
        assertTrue(ArrayUtils.containsInt(new int[] {1, 2}, 2));
        assertFalse(ArrayUtils.containsInt(new int[] {1, 2}, 3) || ArrayUtils.containsInt(null, 1));
        assertSame(SharedHolder.getInstance(), SharedHolder.getInstance());
    }

    @Test
    public void applicationTurnsCrashlyticsOn() {
        assertTrue(app instanceof TicketApplication && FirebaseCrashlytics.getInstance().collectionEnabled);
    }
}

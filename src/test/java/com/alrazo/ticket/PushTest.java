/*
 * Robolectric tests cover FirebaseMessagingServiceManager: the JSON under the message key either
 * shows a notification at once, schedules an exact wake-up alarm to AlarmReceiver when openTime is
 * in the future, or shows nothing when stopTime has passed or the payload is missing or
 * unreadable. Shown notifications use one fixed channel, and tapping them opens LoadingActivity
 * with a redirect data URI when the message has a url. Other tests check that a new token reaches
 * stored device info and the device query, and that the push switch selects the ALL or NONE topic.
 * Recorded topics are cleared before each test.
 */
package com.alrazo.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.util.SecurePreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Formats the openTime and stopTime strings the tests send; at(86_400_000) is 24 hours after
     * now and a negative offset lies in the past.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:SSS");
    private Application app;
    private FirebaseMessagingServiceManager service;
    private ShadowNotificationManager notes;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(FirebaseMessagingServiceManager.class).create().get();
        notes = shadowOf(app.getSystemService(NotificationManager.class));
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        FirebaseMessaging.getInstance().topics.clear();
    }

    private void push(String json) {
        Map<String, String> data = new HashMap<>();
        // A null payload leaves the map with no message key at all.
        if (json != null) data.put("message", json);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private static String at(long fromNowMs) {
        return FMT.format(new Date(System.currentTimeMillis() + fromNowMs));
    }

    /**
     * Checks the notification with this id for channel, title, text repeated as big text, and a
     * tap intent to LoadingActivity whose data is the redirect URI, or null when the message had
     * no url.
     */
    private void assertShown(int id, String title, String text, String data) {
        Notification n = notes.getNotification(id);
        assertEquals("CC6BF93B-0E5B-473B-A103-586EC322BF1C", n.getChannelId());
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoadingActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(data, tap.getDataString());
    }

    @Test
    public void messageNowShowsNotificationOpeningTheUrl() {
        push("{\"id\":7,\"title\":\"Sale\",\"text\":\"Tickets open\",\"url\":\"https://t.example/e?id=1\"}");
        assertShown(7, "Sale", "Tickets open", "EventPass://redirect?https://t.example/e?id=1");
        // A stopTime one day ahead does not stop the notification from showing.
        push("{\"id\":8,\"title\":\"Hi\",\"text\":\"No link\",\"stopTime\":\"" + at(86_400_000) + "\"}");
        assertShown(8, "Hi", "No link", null);
    }

    @Test
    public void expiredOrMissingMessageShowsNothing() {
        // A past stopTime, a missing message key and text that is not JSON each leave no
        // notification.
        push("{\"id\":1,\"title\":\"Old\",\"text\":\"x\",\"stopTime\":\"" + at(-86_400_000) + "\"}");
        push(null);
        push("not json");
        assertEquals(0, notes.size());
    }

    @Test
    public void openTimeSetsExactAlarmThatShowsWhenItFires() throws Exception {
        // Opens one day ahead and stops two days ahead: nothing shows now, and the alarm is set
        // exactly at the parsed open time.
        String open = at(86_400_000), stop = at(172_800_000);
        push("{\"id\":5,\"title\":\"Later\",\"text\":\"Soon\",\"url\":\"u\",\"openTime\":\"" + open
                + "\",\"stopTime\":\"" + stop + "\"}");
        assertEquals(0, notes.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(FMT.parse(open).getTime(), alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(5, fired.getIntExtra("id", -1));
        assertEquals(stop, fired.getStringExtra("stopTime"));
        // A copy of the alarm intent with id 6 and a past stopTime shows nothing, while the
        // original shows 5 with its title, text and url.
        app.sendBroadcast(new Intent(fired).putExtra("id", 6).putExtra("stopTime", at(-86_400_000)));
        app.sendBroadcast(fired);
        AppHost.idleUntil(() -> notes.getNotification(5) != null);
        assertShown(5, "Later", "Soon", "EventPass://redirect?u");
        assertNull(notes.getNotification(6));
        // A second future message adds an alarm instead of replacing the first, giving two.
        push("{\"id\":9,\"openTime\":\"" + open + "\"}");
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void newTokenReachesDeviceInfoAndStartUrl() throws Exception {
        // The token is stored raw in the device-info JSON but percent-encoded in the query: +
        // becomes %2B and / becomes %2F.
        service.onNewToken("tok+en/1");
        SecurePreferences prefs = new SecurePreferences(app);
        assertEquals("tok+en/1", new JSONObject(prefs.getDeviceInfoJson()).getString("deviceToken"));
        assertTrue(MainActivity.buildDeviceQuery(app, prefs).contains("&devicePushToken=tok%2Ben%2F1&"));
    }

    @Test
    public void pushSwitchSubscribesTopic() {
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        // Enabling subscribes to ALL and disabling to NONE; clearing in between lets each
        // assertion compare the exact set.
        FirebaseMessagingServiceManager.setPushEnabled(true);
        assertEquals(Set.of("ALL"), topics);
        topics.clear();
        FirebaseMessagingServiceManager.setPushEnabled(false);
        assertEquals(Set.of("NONE"), topics);
    }

    @Test
    public void unreadableOpenTimeShowsAtOnce() {
        // An unreadable openTime shows the notification at once without an alarm, and an empty
        // stopTime does not block it.
        push("{\"id\":3,\"title\":\"T\",\"text\":\"B\",\"openTime\":\"soon\",\"stopTime\":\"\"}");
        assertShown(3, "T", "B", null);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}

/*
 * Receives push messages and refreshed device tokens from Firebase Cloud Messaging.
 * onMessageReceived parses the JSON payload and drops it if its stop time has passed. It then
 * either schedules AlarmReceiver through AlarmManager for the payload's openTime, or builds and
 * posts the notification at once. On the scheduled path, title, text, id, img, url and the stop
 * time are copied into broadcast extras that AlarmReceiver reads back under the same keys.
 * LoadingActivity calls setPushEnabled to choose the subscribed topic.
 */
package com.alrazo.ticket;

import app.util.SecurePreferences;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.alrazo.ticket.android.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingServiceManager extends FirebaseMessagingService
{
    public static void setPushEnabled(Boolean enabled)
    {
        // The flag only chooses which topic name is subscribed: ALL when enabled, NONE when not.
        FirebaseMessaging.getInstance().subscribeToTopic(enabled ? "ALL" : "NONE");
    }

    // 잠금화면에서도 푸시가 보이도록 화면을 깨웠다가 3초 후 WakeLock을 해제한다
    public static void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PushAlert.wakeLock");
            wakeLock.acquire(3000); //3 seconds
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // The whole payload is one JSON string stored under the data key message. A message
        // without that key is ignored, after the screen has already been woken.
        String pushmessage = remoteMessage.getData().get("message");

        acquireWakeLock(this);
        if (pushmessage == null) {
            return;
        }
        try {
            JSONObject jsonData = new JSONObject(pushmessage);

            Bitmap pushImage = null;

            // optInt and optString return 0 and an empty string for missing keys, so a payload
            // with no id is posted as notification 0.
            int id = jsonData.optInt("id");
            String title = jsonData.optString("title");             //푸시의 타이틀
            String message = jsonData.optString("text");               //푸시의 메시지
            String url = jsonData.optString("url");

            String img = jsonData.optString("img");

            try {
                // The image is downloaded before the timing checks, even when the push will be
                // scheduled or dropped. Only the immediate path uses the bitmap; the scheduled
                // path passes img on, and AlarmReceiver downloads it again.
                if(!img.isEmpty()) {
                    URL url_ = new URL(img);
                    URLConnection conn_ = url_.openConnection();
                    try (InputStream is = conn_.getInputStream()) {
                        pushImage = BitmapFactory.decodeStream(is);
                    }
                }
            }
            catch(Exception e) { }

            Date openTime = null;
            Date stopTime = null;
            String stopTimeStr = "";

            //예약 시간이 있으면 그 시간에 알람으로 표시
            if(jsonData.has("openTime")) {
                // If parsing fails, openTime stays null, and the push is shown immediately instead
                // of being scheduled.
                String openTimeStr = jsonData.optString("openTime");
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:SSS");
                try {
                    openTime = simpleDate.parse(openTimeStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if(jsonData.has("stopTime")) { //종료시간이 지났으면 표시하지 않음
                stopTimeStr = jsonData.optString("stopTime");
                // An empty stopTime counts as no stop time. If it parses to a moment in the past,
                // the push is dropped; if it fails to parse, stopTime stays null and the push is
                // still shown.
                if (!stopTimeStr.equals("")){
                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:SSS");
                    try {
                        stopTime = simpleDate.parse(stopTimeStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if(stopTime != null && stopTime.before(new Date())){
                        return;
                    }
                }
            }

            Intent notificationIntent = new Intent(this, LoadingActivity.class);


            // The URL travels as the query of a redirect URI, which
            // LoadingActivity.buildMainIntent decodes when the notification is opened.
            if(url.length() > 0) {
                notificationIntent.setData(Uri.parse("EventPass://redirect?" + url));
            }

            if(openTime != null){
                // Only this scheduled path hands the stop time on, so AlarmReceiver checks expiry
                // again when the alarm fires. The string is passed only if it parsed.
                Intent broadcastIntent = new Intent(this, AlarmReceiver.class);
                broadcastIntent.putExtra("title", title).putExtra("text", message).putExtra("id", id).putExtra("img", img).putExtra("url", url);
                if(stopTime != null) {
                    broadcastIntent.putExtra("stopTime",stopTimeStr);
                }
                AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                // 알림 id 를 요청 코드로 써서 푸시마다 따로 알람을 예약한다
                PendingIntent pIntent = PendingIntent.getBroadcast(this,id,broadcastIntent,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

                // Below M, setExact (KitKat and later) or set is used. From M on,
                // setExactAndAllowWhileIdle lets the alarm fire in Doze. RTC_WAKEUP takes
                // wall-clock milliseconds, so openTime.getTime() is passed directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, openTime.getTime(), pIntent);
                    }
                    else
                        alarmManager.set(AlarmManager.RTC_WAKEUP, openTime.getTime(), pIntent);

                else
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, openTime.getTime(), pIntent);
                // No notification is posted now; AlarmReceiver posts it when the alarm fires.
                return;
            }

            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            // Every notification uses request code 0. The intent fires once and cannot be altered
            // by whoever holds it.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // This channel id must match the channel registered in
            // LoadingActivity.createNotificationChannel, or from Android O on the notification is
            // not shown.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CC6BF93B-0E5B-473B-A103-586EC322BF1C")
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.icon_noti)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSound(defaultRingtoneUri)
                    .setLights(255, 500, 2000)
                    .setAutoCancel(true);
            if(pushImage != null) {
                builder.setLargeIcon(pushImage);
            }

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                // The notification is posted under the push id, so it replaces any visible
                // notification with the same id.
                notificationManager.notify(id, builder.build());
            }
        }
        catch (JSONException e) {
            // A payload that is not valid JSON is dropped without any notification.
            return;
        }

    }

    @Override
    public void onNewToken(String newToken) {
        // The refreshed token is only written to SecurePreferences here.
        SecurePreferences prefs = new SecurePreferences(this);
        prefs.setDeviceToken(newToken);
    }
}

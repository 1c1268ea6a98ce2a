/*
 * Shows a delayed push notification when an alarm broadcast scheduled by
 * FirebaseMessagingServiceManager fires. onReceive wakes the screen and then moves the work to a
 * background thread through goAsync, because the large icon may be downloaded over the network.
 * The thread reads back the extras the scheduler stored and skips the notification if its stop
 * time has already passed. Otherwise it builds a notification that opens LoadingActivity with the
 * push URL when tapped. The broadcast is finished in the finally block, so early returns and
 * exceptions also release it.
 */
package com.alrazo.ticket;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.alrazo.ticket.android.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver
{
    // 잠금화면에서도 푸시가 보이도록 화면을 깨웠다가 3초 후 WakeLock을 해제한다
    public static void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // SCREEN_DIM_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on rather
            // than only keeping the CPU running. The timed acquire releases itself after 3000 ms,
            // so no release call is needed.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PushAlert.wakeLock");
            wakeLock.acquire(3000); //3 seconds
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        acquireWakeLock(context);
        // 이미지를 네트워크에서 받으므로 메인 스레드가 아닌 곳에서 알림을 만든다
        final PendingResult pendingResult = goAsync();
        new Thread() {
            @Override
            public void run() {
                try {
                    // The extra keys match those written by FirebaseMessagingServiceManager. A
                    // missing id gives -1, and the id is also the notification id, so a later push
                    // with the same id replaces this one.
                    int id = intent.getIntExtra("id", -1);
                    String title = intent.getStringExtra("title");             //푸시의 타이틀
                    String message = intent.getStringExtra("text");               //푸시의 메시지
                    String url = intent.getStringExtra("url");

                    String img = intent.getStringExtra("img");
                    String stopTime = intent.getStringExtra("stopTime");

                    if (stopTime != null && !stopTime.equals("")) { //종료시간이 지났으면 표시하지 않음
                        Date stopdate = null;
                        // This is the same pattern the scheduler used, so a stop time it accepted
                        // parses the same way here.
                        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:SSS");
                        try {
                            stopdate = simpleDate.parse(stopTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (stopdate.before(new Date())) {
                            return;
                        }
                    }

                    Bitmap pushImage = null;
                    try {
                        // If the download or decode fails, pushImage stays null because the catch
                        // below swallows the error, and the notification is posted without a large
                        // icon.
                        if(!img.isEmpty()) {
                            URL url_ = new URL(img);
                            URLConnection conn_ = url_.openConnection();
                            try (InputStream is = conn_.getInputStream()) {
                                pushImage = BitmapFactory.decodeStream(is);
                            }
                        }
                    }
                    catch(Exception e) { }

                    Intent notificationIntent = new Intent(context, LoadingActivity.class);


                    if(url.length() > 0) {
                        // The push URL travels as the query of a redirect URI.
                        // LoadingActivity.buildMainIntent reads the host and query back out of
                        // this data.
                        notificationIntent.setData(Uri.parse("EventPass://redirect?" + url));
                    }

                    // The tap intent can be sent only once (FLAG_ONE_SHOT), and whoever holds it
                    // cannot alter it (FLAG_IMMUTABLE).
                    int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flags);

                    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    // The channel id must equal the one registered in
                    // LoadingActivity.createNotificationChannel, because from Android O on a
                    // notification posted to an unregistered channel is not shown.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CC6BF93B-0E5B-473B-A103-586EC322BF1C")
                            .setContentIntent(contentIntent)
                            .setSmallIcon(R.drawable.icon_noti)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setSound(defaultRingtoneUri)
                            .setLights(255, 500, 2000)
                            .setAutoCancel(true);
                    if(pushImage != null)
                        builder.setLargeIcon(pushImage);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(notificationManager != null) {
                        // The notification is posted under the push id, so it replaces any visible
                        // notification that has the same id.
                        notificationManager.notify(id, builder.build());
                    }
                } catch(Exception e) { } finally {
                    pendingResult.finish();
                }
            }
        }.start();
    }
}

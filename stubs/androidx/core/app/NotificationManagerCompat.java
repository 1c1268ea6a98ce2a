package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/** Stand-in for AndroidX core's NotificationManagerCompat (an AAR): asks the NotificationManager. */
public final class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * No below-API-24 app-ops fallback, which AndroidX's version has.
     */
    public boolean areNotificationsEnabled() {
        return manager.areNotificationsEnabled();
    }
}

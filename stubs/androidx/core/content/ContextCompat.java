package androidx.core.content;

import android.content.Context;

/** Stand-in for AndroidX core's ContextCompat (an AAR): hands on to Context.checkSelfPermission. */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

package androidx.core.view;

import android.view.View;

/** Stand-in for AndroidX core's ViewCompat (an AAR): hands on to View's own insets listener. */
public class ViewCompat {
    public static void setOnApplyWindowInsetsListener(View view, final OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) ->
                listener.onApplyWindowInsets(v, new WindowInsetsCompat(insets)).toWindowInsets());
    }
}

package androidx.core.view;

import android.view.View;

/** Stand-in for AndroidX core's OnApplyWindowInsetsListener (an AAR). */
public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}

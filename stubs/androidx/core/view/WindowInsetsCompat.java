package androidx.core.view;

import android.view.WindowInsets;

/** Stand-in for AndroidX core's WindowInsetsCompat (an AAR): wraps the platform WindowInsets. */
@SuppressWarnings("deprecation")
public class WindowInsetsCompat {
    private final WindowInsets insets;

    /**
     * Public here; AndroidX keeps it private behind toWindowInsetsCompat.
     */
    public WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public int getSystemWindowInsetBottom() {
        return insets.getSystemWindowInsetBottom();
    }

    public WindowInsetsCompat consumeSystemWindowInsets() {
        return new WindowInsetsCompat(insets.consumeSystemWindowInsets());
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }
}

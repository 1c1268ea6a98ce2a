package androidx.activity.result;

/** Stand-in for AndroidX activity's ActivityResultLauncher (an AAR). */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}

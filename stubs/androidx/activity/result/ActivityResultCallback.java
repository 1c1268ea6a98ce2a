package androidx.activity.result;

/** Stand-in for AndroidX activity's ActivityResultCallback (an AAR). */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}

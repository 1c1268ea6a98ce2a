package c6;

import android.content.Intent;

/** Stand-in for the Kakao share SDK's sharing result (an AAR): the intent that was started. */
public class a_2 {
    public final Intent intent;

    a_2(Intent intent) {
        this.intent = intent;
    }
}

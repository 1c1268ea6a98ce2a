package c6;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Stand-in for the Kakao share client (an AAR, and needs KakaoTalk and Kakao's servers): the feed
 * is handed to KakaoTalk as a text share when it is installed, and fails otherwise.
 */
public class b_2 {
    private static final String KAKAOTALK = "com.kakao.talk";
    private static final b_2 instance = new b_2();

    public static b_2 b() {
        return instance;
    }

    /** Whether KakaoTalk is installed. */
    public boolean d(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(KAKAOTALK) != null;
    }

    public void h(Context context, e6.c_2 template, Map<String, String> serverCallbackArgs,
                  g6.a_2<a_2> callback) {
        if (!d(context)) {
            callback.c(new f6.c_2("KakaoTalk not installed"));
            return;
        }
        StringBuilder text = new StringBuilder(template.content.title);
        text.append('\n').append(template.content.description);
        for (e6.a_2 button : template.buttons) {
            text.append('\n').append(button.title);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(KAKAOTALK).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        callback.e(new a_2(intent));
    }
}

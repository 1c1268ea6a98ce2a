package com.kakao.kakaolink.v2;

import android.content.Context;
import android.content.Intent;

import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

import java.util.Map;

/**
 * Stand-in for the Kakao share client (an AAR, and needs KakaoTalk and Kakao's servers): the feed
 * is handed to KakaoTalk as a text share when it is installed, and fails otherwise.
 */
public class KakaoLinkService {
    private static final String KAKAOTALK = "com.kakao.talk";
    private static final KakaoLinkService instance = new KakaoLinkService();

    public static KakaoLinkService getInstance() {
        return instance;
    }

    /** Whether KakaoTalk is installed. */
    public boolean isKakaoLinkV2Available(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(KAKAOTALK) != null;
    }

    public void sendDefault(Context context, FeedTemplate template, Map<String, String> serverCallbackArgs,
                            ResponseCallback<KakaoLinkResponse> callback) {
        if (!isKakaoLinkV2Available(context)) {
            callback.onFailure(new ErrorResult("KakaoTalk not installed"));
            return;
        }
        StringBuilder text = new StringBuilder(template.content.title);
        text.append('\n').append(template.content.description);
        for (ButtonObject button : template.buttons) {
            text.append('\n').append(button.title);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(KAKAOTALK).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        callback.onSuccess(new KakaoLinkResponse(intent));
    }
}

package com.kakao.kakaolink.v2;

import android.content.Intent;

/** Stand-in for the Kakao share SDK's sharing result (an AAR): the intent that was started. */
public class KakaoLinkResponse {
    public final Intent intent;

    KakaoLinkResponse(Intent intent) {
        this.intent = intent;
    }
}

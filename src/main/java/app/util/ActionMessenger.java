/*
 * Builds a KakaoLink feed message from a title, description, image and two optional links. It then
 * either sends the message through the default KakaoLink flow or, when that flow is unavailable
 * and a package name is given, opens the store page through AppUtils.openStore. The message body's
 * own link carries both the app execution parameters and the mobile web URL. Buttons are added
 * separately: zero, one or two of them, depending on which links are non-empty. Nothing is
 * returned, and the send callback takes no action.
 */
package app.util;

import android.content.Context;

import com.alrazo.ticket.android.R;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

public class ActionMessenger {
    public static void show(Context callContext, String title, String description, String imageUrl, String action_link, String action_web_link, String actionPackageName) {
        // The content link is built even when both links are null or empty; only the buttons below
        // depend on the links.
        FeedTemplate.Builder content = FeedTemplate.newBuilder(ContentObject.newBuilder(title, imageUrl,
                LinkObject.newBuilder()
                        .setAndroidExecutionParams(action_link)
                        .setIosExecutionParams(action_link)
                        .setMobileWebUrl(action_web_link)
                        .build())
                .setDescrption(description)
                .build()
        );

        if(action_link != null && !action_link.isEmpty()) {
            // The app button is added first. For example, with a non-empty action_link and an
            // empty action_web_link, the message has exactly this one button.
            content.addButton(new ButtonObject(callContext.getText(R.string.view_on_the_app).toString(),
                    LinkObject.newBuilder()
                            .setAndroidExecutionParams(action_link)
                            .setIosExecutionParams(action_link)
                            .build()));
        }

        if(action_web_link != null && !action_web_link.isEmpty()) {
            // The web button is added second and sets both the web URL and the mobile web URL to
            // the same value.
            content.addButton(new ButtonObject(callContext.getText(R.string.view_on_the_web).toString(),
                    LinkObject.newBuilder()
                            .setWebUrl(action_web_link)
                            .setMobileWebUrl(action_web_link)
                            .build()));
        }

        FeedTemplate actionContent = content.build();

        KakaoLinkService messenger = KakaoLinkService.getInstance();
        // When sharing is unavailable and a package name is given, the store page opens instead of
        // sending. With a null package name, sending is tried anyway.
        if(!messenger.isKakaoLinkV2Available(callContext) && actionPackageName != null) {
            AppUtils.openStore(callContext, actionPackageName);
        } else {
            messenger.sendDefault(callContext, actionContent, null, new ResponseCallback<KakaoLinkResponse>() {
                @Override
                public void onSuccess(KakaoLinkResponse response) {
                }

                @Override
                public void onFailure(ErrorResult errorResponse) {
                }
            });
        }
    }
}

package com.kakao.message.template;

/** Stand-in for the Kakao share SDK's ButtonObject (an AAR, and needs KakaoTalk). */
public class ButtonObject {
    public final String title;
    public final LinkObject link;

    public ButtonObject(String title, LinkObject link) {
        this.title = title;
        this.link = link;
    }
}

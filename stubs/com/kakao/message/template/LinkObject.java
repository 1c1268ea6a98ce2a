/*
 * Each builder setter fills one of four link fields, and fields left unset stay null; build copies
 * them into the link.
 */
package com.kakao.message.template;

/** Stand-in for the Kakao share SDK's LinkObject (an AAR, and needs KakaoTalk): a share link. */
public class LinkObject {
    public final String androidExecutionParams;
    public final String iosExecutionParams;
    public final String mobileWebUrl;
    public final String webUrl;

    LinkObject(Builder b) {
        androidExecutionParams = b.android;
        iosExecutionParams = b.ios;
        mobileWebUrl = b.mobileWeb;
        webUrl = b.web;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        String android;
        String ios;
        String mobileWeb;
        String web;

        public Builder setAndroidExecutionParams(String params) {
            android = params;
            return this;
        }

        public Builder setIosExecutionParams(String params) {
            ios = params;
            return this;
        }

        public Builder setMobileWebUrl(String url) {
            mobileWeb = url;
            return this;
        }

        public Builder setWebUrl(String url) {
            web = url;
            return this;
        }

        public LinkObject build() {
            return new LinkObject(this);
        }
    }
}

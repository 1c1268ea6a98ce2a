package e6;

/** Stand-in for the Kakao share SDK's Link (an AAR, and needs KakaoTalk): a share link. */
public class d_2 {
    public final String androidExecutionParams;
    public final String iosExecutionParams;
    public final String mobileWebUrl;
    public final String webUrl;

    d_2(a_2 b) {
        androidExecutionParams = b.android;
        iosExecutionParams = b.ios;
        mobileWebUrl = b.mobileWeb;
        webUrl = b.web;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        String android;
        String ios;
        String mobileWeb;
        String web;

        public a_2 f(String params) {
            android = params;
            return this;
        }

        public a_2 g(String params) {
            ios = params;
            return this;
        }

        public a_2 h(String url) {
            mobileWeb = url;
            return this;
        }

        public a_2 i(String url) {
            web = url;
            return this;
        }

        public d_2 e() {
            return new d_2(this);
        }
    }
}

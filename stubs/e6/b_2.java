package e6;

/** Stand-in for the Kakao share SDK's Content (an AAR, and needs KakaoTalk). */
public class b_2 {
    public final String title;
    public final String imageUrl;
    public final d_2 link;
    public final String description;

    b_2(String title, String imageUrl, d_2 link, String description) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.link = link;
        this.description = description;
    }

    public static a_2 a(String title, String imageUrl, d_2 link) {
        return new a_2(title, imageUrl, link);
    }

    public static class a_2 {
        private final String title;
        private final String imageUrl;
        private final d_2 link;
        private String description;

        a_2(String title, String imageUrl, d_2 link) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.link = link;
        }

        public a_2 h(String description) {
            this.description = description;
            return this;
        }

        public b_2 g() {
            return new b_2(title, imageUrl, link, description);
        }
    }
}

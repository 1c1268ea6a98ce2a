package e6;

/** Stand-in for the Kakao share SDK's Button (an AAR, and needs KakaoTalk). */
public class a_2 {
    public final String title;
    public final d_2 link;

    public a_2(String title, d_2 link) {
        this.title = title;
        this.link = link;
    }
}

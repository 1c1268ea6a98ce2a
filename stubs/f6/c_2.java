package f6;

/** Stand-in for the Kakao share SDK's error result (an AAR). */
public class c_2 {
    public final String message;

    public c_2(String message) {
        this.message = message;
    }
}

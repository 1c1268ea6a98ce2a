package g6;

/** Stand-in for the Kakao share SDK's response callback (an AAR). */
public interface a_2<T> {
    void e(T result);

    void c(f6.c_2 error);
}

package callback;

/**
 * 결과 콜백
 */
public interface Callback {
    void onResult(Object payload);
}

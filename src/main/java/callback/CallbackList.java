package callback;

import java.util.ArrayList;
import java.util.List;

/**
 * 한 번씩 실행되는 콜백 목록
 */
public class CallbackList {
    private final List<Callback> callbacks = new ArrayList<>();

    public void add(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * 등록된 콜백을 한 번씩 실행하고 목록에서 지운다.
     */
    public void fire() {
        List<Callback> pending = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Callback callback : pending) {
            callback.onResult(null);
        }
    }

    public void clear() {
        callbacks.clear();
    }
}

package q2;

import android.app.Activity;

import tasks.FailureListener;
import tasks.SuccessListener;

/**
 * Stand-in for Play services' Task (an AAR, and needs Play services): a task already done, that
 * hands its result or its failure to the listeners added.
 */
public class i_2<T> {
    private final T result;
    private final Exception failure;

    public i_2(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public i_2<T> addOnSuccessListener(Activity activity, SuccessListener<? super T> listener) {
        if (failure == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public i_2<T> addOnFailureListener(Activity activity, FailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}

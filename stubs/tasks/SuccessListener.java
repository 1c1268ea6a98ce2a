package tasks;

/** Stand-in for Play services' task success listener (an AAR, and needs Play services). */
public interface SuccessListener<T> {
    void onSuccess(T result);
}

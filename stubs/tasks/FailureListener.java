package tasks;

/** Stand-in for Play services' task failure listener (an AAR, and needs Play services). */
public interface FailureListener {
    void onFailure(Exception e);
}

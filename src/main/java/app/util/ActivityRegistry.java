/*
 * Counts MainActivity instances that were registered and not yet unregistered, using a plain list.
 */
package app.util;

import com.alrazo.ticket.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityRegistry {
    private List<MainActivity> activities = new ArrayList<>();

    public void register(MainActivity activity) {
        // Duplicates are kept: registering one activity twice counts 2 until it has been
        // unregistered twice.
        activities.add(activity);
    }

    public void unregister(MainActivity activity) {
        activities.remove(activity);
    }

    public int count() {
        return activities.size();
    }
}

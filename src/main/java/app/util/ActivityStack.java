package app.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

// The app's open activities, in creation order
public class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();
    private final List<Activity> activities = new LinkedList<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}

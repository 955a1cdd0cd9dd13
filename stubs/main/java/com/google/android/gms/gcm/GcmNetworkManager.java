// Stand-in for Google Play services GCM network manager: keeps the scheduled tasks and runs none.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GcmNetworkManager {
    private static GcmNetworkManager instance;
    private final List<Task> tasks = new ArrayList<Task>();

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    /** A task with the tag and service of a scheduled one replaces it. */
    public synchronized void schedule(Task task) {
        cancel(task.getTag(), task.getService());
        tasks.add(task);
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        cancel(null, service);
    }

    private void cancel(String tag, Class<? extends GcmTaskService> service) {
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.getService() == service && (tag == null || tag.equals(t.getTag()))) {
                it.remove();
            }
        }
    }

    public synchronized List<Task> getScheduledTasks() {
        return new ArrayList<Task>(tasks);
    }
}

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

    public synchronized void schedule(Task task) {
        tasks.add(task);
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            if (it.next().getService() == service) {
                it.remove();
            }
        }
    }

    /**
     * This method is not in the real GcmNetworkManager, which has no way to read back scheduled
     * tasks.
     */
    public synchronized List<Task> getScheduledTasks() {
        return new ArrayList<Task>(tasks);
    }
}

// Stand-in for Google Play services GCM network manager: the service that runs scheduled tasks.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    /** Nothing binds here: the stand-in GcmNetworkManager only keeps the tasks it is given. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package co.weldevia;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;

import co.weldevia.location.WeldeviaLocationManager;
import co.weldevia.queue.job.TraceJob;

/**
 * Traces the running rental: while active, every location WeldeviaApplication.locationManager
 * reports is queued as a TraceJob. That it is active, and for which lock, is kept in the
 * "WeldeVia" preferences, so starting the service again (ScanService does when it connects a
 * permitted lock) resumes tracing.
 */
public class TraceService extends Service implements WeldeviaLocationManager.LocationChangeListener {
    private static final String KEY_ACTIVE = "TraceActive";
    private static final String KEY_LOCK_ID = "TraceLockId";
    private static final String KEY_LOCK_TITLE = "TraceLockTitle";
    private static final String EXTRA_LOCATION = "Location";

    private boolean listening;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("WeldeVia", Context.MODE_PRIVATE);
    }

    /**
     * Starts tracing for the lock. A non-null location is traced at once.
     */
    public static void activate(Activity activity, Location location, Integer lockId, String title) {
        getPrefs(activity).edit().putBoolean(KEY_ACTIVE, true).putInt(KEY_LOCK_ID, lockId)
                .putString(KEY_LOCK_TITLE, title).commit();
        activity.startService(new Intent(activity, TraceService.class).putExtra(EXTRA_LOCATION, location));
    }

    public static void deactivate(Activity activity) {
        getPrefs(activity).edit().remove(KEY_ACTIVE).remove(KEY_LOCK_ID).remove(KEY_LOCK_TITLE).commit();
        activity.stopService(new Intent(activity, TraceService.class));
    }

    /**
     * Title of the traced lock; empty when none is traced.
     */
    public static String getLockTitle(Context context) {
        return getPrefs(context).getString(KEY_LOCK_TITLE, "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!getPrefs(this).getBoolean(KEY_ACTIVE, false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!listening) {
            WeldeviaApplication.locationManager.addLocationChangeListener(this);
            listening = true;
        }
        Location location = intent != null ? (Location) intent.getParcelableExtra(EXTRA_LOCATION) : null;
        if (location != null) {
            onLocationChanged(location);
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        ((WeldeviaApplication) getApplication()).getJobManager().addJobInBackground(new TraceJob(location));
    }

    @Override
    public void onDestroy() {
        if (listening) {
            WeldeviaApplication.locationManager.removeLocationChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

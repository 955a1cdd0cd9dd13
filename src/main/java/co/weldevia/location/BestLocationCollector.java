/*
 * Collects a burst of fast-mode fixes from WeldeviaLocationManager and later reports the most
 * accurate one to the server. start() clears the buffer and registers a listener that appends
 * every fix. stop() only clears the active flag; the listener unregisters itself on the next fix
 * it sees while inactive. sendBestLocationWithDelay() posts a task that stops collection, picks
 * the best fix and sends it as the lock state, so start() should be called first or the buffer may
 * be empty or stale.
 */
package co.weldevia.location;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import co.weldevia.service.ServiceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BestLocationCollector {
    private static final String TAG = "BestLocationCollector";
    private static BestLocationCollector instance;
    /**
     * Collection ends on its own once a fix arrives more than this long after the latest start().
     */
    public static final int STOP_TIMER_TIME_OUT_MILLISECONDS = 60 * 1000; //1 min

    /**
     * Filled by the listener callback and read by getBestLocation; it is cleared only when start()
     * begins a new run.
     */
    List<Location> locations = new ArrayList<Location>();
    boolean active = false;
    long startedTime;

    public static BestLocationCollector getInstance() {
        if (instance == null) {
            instance = new BestLocationCollector();
        }
        return instance;
    }

    public void start() {
        // Set before the active check, so calling start() during a run pushes the one-minute
        // timeout back without clearing the buffer.
        startedTime = new Date().getTime();
        if (!active) {
            active = true;
            locations.clear();
            getLocationInterval();
        }
    }
    public void stop(){
        active = false;
    }

    public Location getBestLocation() {
        Location bestLocation = null;
        Log.d(TAG, "getBestLocation: locations count: " + locations.size());
        for (Location location : locations) {
            // A lower getAccuracy() means a smaller error radius. Example: fixes with accuracy 15,
            // 8 and a newer 8 yield the newer 8 m fix; an empty buffer returns null.
            if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy()) {
                bestLocation = location;
            } else if (bestLocation.getAccuracy() == location.getAccuracy()) {
                //if Accuracy is the same, select most recent
                if (bestLocation.getElapsedRealtimeNanos() < location.getElapsedRealtimeNanos()) {
                    bestLocation = location;
                }
            }
            Log.d(TAG, "bestLocation Accuracy: " + bestLocation.getAccuracy() + " ElapsedTime: " + LocationHelper.getElapsedTimeInSeconds(bestLocation));
        }

        return bestLocation;
    }

    private boolean hasMinElapsedTime(Location location) {
        return LocationHelper.getElapsedTimeInSeconds(location) < 60L;
    }

    public void sendBestLocationWithDelay(final long lockId, long delayMillis) {
        Log.d(TAG, "sendBestLocationWithDelay: "+ delayMillis);
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
                Location bestLocation = getBestLocation();
                if (bestLocation != null) {
                    Log.d(TAG, "Sending location");
                    ServiceHelper.updateLockState(lockId, -1, bestLocation, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            //no-op
                        }
                    });
                } else {
                    Log.d(TAG, "Can't found any good location");
                }
            }
        }, delayMillis);
    }


    private void getLocationInterval() {
        Log.d(TAG, "Request for location");
        WeldeviaLocationManager.getInstance().addLocationChangeListenerForFastLocationMode(new WeldeviaLocationManager.LocationChangeListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The fix is added before the active check, so one fix arriving after stop() is
                // still kept.
                locations.add(location);
                Log.d(TAG, "onLocationChanged, total count:" + locations.size() + " Active:" + active);
                if(!active){
                    WeldeviaLocationManager.getInstance().removeLocationChangeListenerForFastLocationMode(this);
                }
                if((new Date().getTime() - startedTime) > STOP_TIMER_TIME_OUT_MILLISECONDS){
                    stop();
                }
            }
        });
    }

}

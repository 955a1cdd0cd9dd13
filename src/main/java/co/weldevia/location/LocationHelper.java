/*
 * Static checks that decide whether a fix is fresh and precise enough; WeldeviaLocationManager
 * uses isAccurate with a growing tolerance while it waits.
 */
package co.weldevia.location;

import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

public class LocationHelper {

    private static final float MIN_LOCATION_ACCURACY = 20f; //meter
    private static final long LOCATION_VALIDITY_SECONDS = 60;

    public static long getElapsedTimeInSeconds(Location location) {
        // Both values are on the elapsed-realtime clock, and integer division truncates, so 59.9 s
        // counts as 59.
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000000;
    }

    public static boolean isAccurate(Location location, int accuracyTolerance) {
        boolean isGoodLocation = location != null;
        long elapsedTimeInSeconds = -1;
        if (location != null) {
            elapsedTimeInSeconds = getElapsedTimeInSeconds(location);
            // Passes only with an accuracy radius that is present, nonzero and under 20 m plus the
            // tolerance, and an age under 60 s. Example: tolerance 3 accepts 22.5 m but not 23 m;
            // null is never accurate.
            isGoodLocation = location.hasAccuracy() &&
                    location.getAccuracy() < (MIN_LOCATION_ACCURACY + accuracyTolerance) &&
                    location.getAccuracy() != 0 &&
                    elapsedTimeInSeconds < LOCATION_VALIDITY_SECONDS;
        }
        if (!isGoodLocation) {
            Log.i("Location", "Location is not accurate. Detail:" + (location == null ? " location is null." : " accuracy=" + location.getAccuracy() + " elapsedTime=" + elapsedTimeInSeconds + "s"));
        } else {
                Log.i("Location", "Location is accurate. Detail:" + (location == null ? " location is null." : " accuracy=" + location.getAccuracy() + " elapsedTime=" + elapsedTimeInSeconds + "s"));
        }
        return isGoodLocation;
    }

}

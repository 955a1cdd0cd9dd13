package co.weldevia.location;

import android.location.Location;

/**
 * Top-level callback; WeldeviaLocationManager takes its own nested interface instead.
 */
public interface LocationChangeListener {
    void onLocationChanged(Location location);
}

package co.weldevia.service.model.probe;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"}) public class LockAuthRequest {

    /**
     * The lock ID.
     */
    public Long lock;

    /**
     * The challenge to authenticate.
     */
    public String challenge;

    /**
     * The user’s current geo location. 2 elements array. longitude first.
     */
    public List<Double> location = new ArrayList<Double>();

    /**
     * The approximation of the current location in meters.
     */
    public int approximation;

    public LockAuthRequest(Long lock, String challenge, Location location) {
        this.lock = lock;
        this.challenge = challenge;

        // Without a location the list stays empty and approximation stays 0; otherwise accuracy is
        // truncated to whole meters, e.g. 7.9 becomes 7.
        if(location != null) {
            this.location.add(location.getLongitude());
            this.location.add(location.getLatitude());
            this.approximation = (int) location.getAccuracy();
        }
    }
}

/*
 * Builds the body of a nearby-stations request from a distance and an Android Location.
 */
package co.weldevia.service.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Request for the stations near the given location.
 */
public class StationRequest {
    public long         distance;
    @SuppressWarnings("unused")
    public List<Double> location = new ArrayList<Double>();

    public StationRequest(long distance, Location location) {
        this.distance = distance;
        // Longitude is added before latitude, so latitude 52.5 with longitude 13.4 becomes [13.4,
        // 52.5].
        this.location.add(location.getLongitude());
        this.location.add(location.getLatitude());
    }
}

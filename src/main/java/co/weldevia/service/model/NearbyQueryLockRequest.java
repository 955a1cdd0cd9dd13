/*
 * Request body for a nearby search: a distance plus the current position.
 */
package co.weldevia.service.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class NearbyQueryLockRequest {

    public long distance;
    public List<Double> location = new ArrayList<Double>();


    public NearbyQueryLockRequest(Location currentLocation, long distance)
    {
        this.distance = distance;
        /* Get the Location data */
        location.add(Double.valueOf(currentLocation.getLongitude()));
        location.add(Double.valueOf(currentLocation.getLatitude()));
    }

}

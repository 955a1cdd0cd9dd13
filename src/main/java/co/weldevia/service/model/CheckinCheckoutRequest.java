/*
 * Request body for a check-in or check-out at a lock, built from an Android Location. Both
 * constructors store the lock id, put the coordinates into the location list and turn the accuracy
 * in metres into an int approximation. The three-argument form also sets confirmed_penalty, which
 * otherwise stays false.
 */
package co.weldevia.service.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class CheckinCheckoutRequest {

    private Integer lock;
    private List<Double> location = new ArrayList<Double>();
    private int approximation;
    private boolean confirmed_penalty;

    public CheckinCheckoutRequest(Integer lockId, Location loc)
    {
        /* Get the Location data */
        lock = lockId;
        // Longitude goes first and latitude second, so index 0 is longitude; swapping these lines
        // would reverse the coordinates.
        location.add(Double.valueOf(loc.getLongitude()));
        location.add(Double.valueOf(loc.getLatitude()));
        // The cast drops the fraction, e.g. an accuracy of 12.8 becomes 12.
        approximation = (int)loc.getAccuracy();
    }

    public CheckinCheckoutRequest(Integer lockId, Location loc, boolean isConfirmed_penalty )
    {
        /* Get the Location data */
        lock = lockId;
        confirmed_penalty = isConfirmed_penalty;
        location.add(Double.valueOf(loc.getLongitude()));
        location.add(Double.valueOf(loc.getLatitude()));
        approximation = (int)loc.getAccuracy();
    }

    public Integer getLock() {
        return lock;
    }

    public void setLock(Integer lock) {
        this.lock = lock;
    }

    public List<Double> getLocation() {
        return location;
    }

    public void setLocation(List<Double> location) {
        this.location = location;
    }

    public int getApproximation() {
        return approximation;
    }

    public void setApproximation(int approximation) {
        this.approximation = approximation;
    }

}

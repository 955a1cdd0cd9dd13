/*
 * Builds a trace body from an Android Location as one three-element list of longitude, latitude
 * and altitude.
 */
package co.weldevia.service.model;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class TraceRequest implements Serializable {

    /**
     * A capacity of 3 fits the three values the constructor adds, in that fixed order.
     */
    public List<Double> location = new ArrayList<Double>(3);

    public TraceRequest(Location location) {
        this.location.add(location.getLongitude());
        this.location.add(location.getLatitude());
        this.location.add(location.getAltitude());
    }
}

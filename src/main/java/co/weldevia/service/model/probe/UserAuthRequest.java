package co.weldevia.service.model.probe;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"}) public class UserAuthRequest {

    /**
     * The lock's serial number.
     */
    public String        serial_number;
    /**
     * The challenge given by the lock.
     */
    public String       challenge;
    /**
     * The user’s current geo location. 2 elements array.
     */
    public List<Double> location = new ArrayList<Double>();
    /**
     * The approximation of the current location in meters.
     */
    public int           approximation;

    // serialNumber and challenge are stored as passed; the location may be null.
    public UserAuthRequest(String serialNumber, String challenge, Location location) {
        this.serial_number = serialNumber;
        this.challenge = challenge;

        // Longitude first, then latitude; accuracy truncates to whole meters, e.g. 4.6 becomes 4.
        // No location leaves the list empty.
        if (location != null) {
            this.location.add(location.getLongitude());
            this.location.add(location.getLatitude());
            this.approximation = (int) location.getAccuracy();
        }
    }
}

package co.weldevia.service.model.probe;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"}) public class UpdateRequest {

    /**
     * The lock ID.
     */
    public Long          lock;
    /**
     * The state, 0 – closed, 2 – open, 4 – changed.
     */
    public Integer       state;
    /**
     * The user’s current geo location. 2 elements array.
     */
    public List<Double> location        = new ArrayList<Double>();
    /**
     * The approximation of the current location in meters.
     */
    @SuppressWarnings("WeakerAccess")
    public int           approximation;

    // state is boxed from int, so this constructor never leaves it null.
    public UpdateRequest(Long lockId, int state, Location location) {
        this.lock = lockId;
        this.state = state;

        // A null location leaves the list empty and approximation 0; otherwise longitude goes
        // first, then latitude.
        if (location != null) {
            this.location.add(location.getLongitude());
            this.location.add(location.getLatitude());
            this.approximation = (int) location.getAccuracy();
        }
    }
}

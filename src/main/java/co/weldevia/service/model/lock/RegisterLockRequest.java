package co.weldevia.service.model.lock;

@SuppressWarnings({"WeakerAccess", "unused"}) public class RegisterLockRequest {

    /**
     * The user’s current geo location. 2 elements array. longitude first.
     */
    public Double[] location      = new Double[2];
    /**
     * The lock’s ID for registration.
     */
    public long     lock;
    /**
     * The lock’s name.
     */
    public String   title;
    /**
     * (SmartLock only) The lock combination code. Must be 4 digits. Values are between 1-4.
     */
    public String   combination;
    /**
     * The server challenge.
     */
    public String   challenge;
    /**
     * The approximation of the current location in meters.
     */
    public int      approximation;
    /**
     * register with combination sync
     */
    public boolean combination_sync;

    /**
     * Public constructor of RegisterLockRequest
     *
     * @param lock             The lock’s ID for registration.
     * @param title            The lock’s name.
     * @param keyCombination   The lock combination code. Must be 4 digits. Values are between 1-4.
     * @param serverChallenge  The server challenge.
     * @param currentLocation  The user’s current geo location.
     */
    public RegisterLockRequest(long lock, String title, String keyCombination, String serverChallenge, android.location.Location currentLocation) {
        // currentLocation must be non-null; it is read for position and accuracy.
        super();
        this.lock = lock;
        this.title = title;
        this.combination = keyCombination;
        challenge = serverChallenge;
        // Index 1 holds latitude and index 0 longitude, matching the longitude-first array.
        location[1] = currentLocation.getLatitude();
        location[0] = currentLocation.getLongitude();
        // Accuracy is truncated to whole meters, e.g. 12.8 becomes 12.
        approximation = (int) currentLocation.getAccuracy();
    }

    /**
     * Public constructor used for smartlock registration in order to sync smartlock's combination code to server.
     *
     * @param lock             the lock id of SmartLock to register
     * @param title            title of the lock
     * @param combination      the 4 digit combination code to add to the registration
     * @param combination_sync the lock registration request should sync combination code to server
     */
    public RegisterLockRequest(long lock, String title, String combination, boolean combination_sync) {
        // This constructor and the next leave challenge null, location as two null entries and
        // approximation 0.
        this.lock = lock;
        this.title = title;
        this.combination = combination;
        this.combination_sync = combination_sync;
    }

    // Same as above, but title also stays null.
    public RegisterLockRequest(long lock, String combination, boolean combination_sync) {
        this.lock = lock;
        this.combination = combination;
        this.combination_sync = combination_sync;
    }

}

package co.weldevia.service.model;

public class LockRequest {

    public String lock;
    public String user;

    /**
     * Arguments come as user id, then serial number; lock receives the serial number, not an id.
     */
    public LockRequest(String id, String serialNumber)
    {
        this.lock = serialNumber;
        this.user = id;
    }
}

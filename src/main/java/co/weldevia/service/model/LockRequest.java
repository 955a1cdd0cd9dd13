package co.weldevia.service.model;

public class LockRequest {

    public String lock;
    public String user;

    /**
     * Arguments come as user id, then lock id.
     */
    public LockRequest(String userId, String lockId)
    {
        this.lock = lockId;
        this.user = userId;
    }
}

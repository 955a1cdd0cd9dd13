package co.weldevia.service.model;

public class GetFriendLocksRequest {
    public String uid;

    /**
     * The friend whose connected locks are asked for.
     */
    public GetFriendLocksRequest(String userUid)
    {
        this.uid = userUid;
    }
}

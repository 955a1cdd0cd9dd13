/*
 * Request body carrying the uid of a user, taken from the constructor argument.
 */
package co.weldevia.service.model;

public class RemoveUser {
    public String uid;
    public RemoveUser(String clientFacebookId)
    {
        this.uid = clientFacebookId;
    }
}

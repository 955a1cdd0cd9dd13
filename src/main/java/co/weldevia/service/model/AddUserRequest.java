/*
 * Request body that carries a user's uid, first and last name and photo URL, all set once by the
 * constructor, while additionalProperties starts as an empty map for any extra keys.
 */
package co.weldevia.service.model;

import java.util.HashMap;
import java.util.Map;

public class AddUserRequest {

    public String uid;
    public String firstname;
    public String lastname;
    public String photo;

    public Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public AddUserRequest(String id, String firstName, String lastName, String photoUrl)
    {
        this.uid = id;
        this.firstname = firstName;
        this.lastname = lastName;
        this.photo = photoUrl;
    }

}

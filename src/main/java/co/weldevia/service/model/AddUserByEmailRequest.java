/*
 * Holds the first name, last name and email of a user to add, copied exactly as passed in.
 */
package co.weldevia.service.model;

public class AddUserByEmailRequest {
    public String firstname;
    public String lastname;
    public String email;

    public AddUserByEmailRequest(String firstName, String lastName, String email)
    {
        this.firstname = firstName;
        this.lastname = lastName;
        this.email = email;
    }
}

/*
 * Carries the fields of a new account: email, password, both names and phone. The constructor
 * stores each one as passed, with no checks or trimming.
 */
package co.weldevia.service.model;

public class SignUpRequest {
    public String email;
    public String password;
    public String firstname;
    public String lastname;
    public String phone;

    public SignUpRequest(String email, String password, String firstName, String lastName, String phone)
    {
        this.email = email;
        this.password = password;
        this.firstname = firstName;
        this.lastname = lastName;
        this.phone = phone;
    }
}

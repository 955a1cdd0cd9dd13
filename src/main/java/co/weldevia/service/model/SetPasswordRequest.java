/*
 * Request body pairing a password with a phone value, both set by the constructor.
 */
package co.weldevia.service.model;

public class SetPasswordRequest {
    public String password;
    public String phone;

    public SetPasswordRequest(String password, String phone)
    {
        this.password = password;
        this.phone = phone;
    }
}

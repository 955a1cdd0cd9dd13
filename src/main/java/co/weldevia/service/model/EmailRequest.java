/*
 * Request body carrying one email address, set by the constructor.
 */
package co.weldevia.service.model;

public class EmailRequest {
    public String email;
    public EmailRequest(String value)
    {
        email = value;
    }

}

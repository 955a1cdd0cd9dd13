/*
 * Request body carrying one email address in the email field.
 */
package co.weldevia.service.model;

public class RequestVerificationRequest {
    public String email;
    public RequestVerificationRequest(String value)
    {
        email = value;
    }
}

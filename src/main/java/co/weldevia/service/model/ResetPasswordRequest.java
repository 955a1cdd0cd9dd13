/*
 * Request body with an email and a fixed callback address that the constructor always sets.
 */
package co.weldevia.service.model;

public class ResetPasswordRequest {
    public String email;
    public String callback;
    public ResetPasswordRequest(String value)
    {
        email = value;
        callback = "https://app.example/dashboard/forgot-password/#/reset?";
    }
}

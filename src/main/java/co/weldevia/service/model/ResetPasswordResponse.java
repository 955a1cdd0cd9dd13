/*
 * Response carrying a single url string.
 */
package co.weldevia.service.model;

public class ResetPasswordResponse {
    public String url;
}

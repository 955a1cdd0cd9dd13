/*
 * Request body carrying a card token; the no-argument constructor leaves it null.
 */
package co.weldevia.service.model;

public class RegisterCardRequest {
    public String token;
    public RegisterCardRequest()
    {

    }

    public RegisterCardRequest(String token) {
        this.token = token;
    }
}

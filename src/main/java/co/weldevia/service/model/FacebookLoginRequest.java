/*
 * Request body carrying a Facebook access token in the access_token field.
 */
package co.weldevia.service.model;

public class FacebookLoginRequest {

    public String access_token;

    public FacebookLoginRequest(String facebookAccessToken)
    {
        this.access_token = facebookAccessToken;
    }
}

package co.weldevia.service.model;

public class LoginRequest {
    public String email;
    /**
     * The password, or the refresh token when grant_type is "refresh_token".
     */
    public String password;
    public String grant_type;

    public LoginRequest(String email, String password)
    {
        this(email, password, "password");
    }

    public LoginRequest(String email, String password, String grantType)
    {
        this.email = email;
        this.password = password;
        this.grant_type = grantType;
    }
}

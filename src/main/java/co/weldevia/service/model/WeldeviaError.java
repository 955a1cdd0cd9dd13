package co.weldevia.service.model;

/**
 * Error body the server sends with a failed request, e.g. {"code": "unconfirmed_email", "message": "..."}.
 */
public class WeldeviaError {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

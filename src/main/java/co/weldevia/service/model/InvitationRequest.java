/*
 * Request body carrying one invitation code in the code field.
 */
package co.weldevia.service.model;

public class InvitationRequest {
    public String code;

    public InvitationRequest(String code)
    {
        this.code = code;
    }
}

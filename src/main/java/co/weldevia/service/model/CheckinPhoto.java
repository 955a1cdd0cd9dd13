/*
 * Request body linking an uploaded photo's filename to a session id, both set by the constructor.
 */
package co.weldevia.service.model;

public class CheckinPhoto {

    public Integer session;

    public String filename;

    public CheckinPhoto(Integer sessionID, String filename)
    {
        this.session = sessionID;
        this.filename = filename;
    }

}

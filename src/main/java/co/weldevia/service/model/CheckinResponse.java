/*
 * Response to a check-in, with the done value and the session, both kept as strings.
 */
package co.weldevia.service.model;

public class CheckinResponse {

    public String done;
    public String session;

}

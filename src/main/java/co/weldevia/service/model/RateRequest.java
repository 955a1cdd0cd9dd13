/*
 * Request body pairing a session id with an integer rate value.
 */
package co.weldevia.service.model;

public class RateRequest {

    public int session;
    public int rate;

    public RateRequest(int session, int rate)
    {
        this.session = session;
        this.rate = rate;
    }
}

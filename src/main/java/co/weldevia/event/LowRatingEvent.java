/*
 * Holds a session id and the rating given to it, in public mutable fields.
 */
package co.weldevia.event;

public class LowRatingEvent {

    public int sessionId;
    public int rating;

    public LowRatingEvent(int sessionId, int rating) {
        this.sessionId = sessionId;
        this.rating = rating;
    }
}

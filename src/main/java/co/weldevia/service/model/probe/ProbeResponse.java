package co.weldevia.service.model.probe;

import co.weldevia.service.model.lock.Lock;

/**
 * Reply to a ProbeRequest; lock carries the full Lock model, compared by serial number.
 */
@SuppressWarnings("unused") public class ProbeResponse {

    /**
     * The serial number of the lock permitted or forbidden
     */
    public String  serialNumber;
    /**
     * True- under attack prevention and was permitted, False- under attack prevention and forbidden.
     */
    public Boolean permitted;
    /**
     * In case there is no attack in progress.
     */

    public Lock lock;
}

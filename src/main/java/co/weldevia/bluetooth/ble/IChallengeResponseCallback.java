/*
 * Receives a lock's challenge answer with its lock id, or the server error.
 */
package co.weldevia.bluetooth.ble;

import retrofit.RetrofitError;

public interface IChallengeResponseCallback {
    public void receivedChallengeResponse(Bytes16 response, int lockId);
    public void receivedChallengeFail(RetrofitError error);
}

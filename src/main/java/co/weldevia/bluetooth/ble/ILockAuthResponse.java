/*
 * Reports whether lock authorisation succeeded, or failed with a server error.
 */
package co.weldevia.bluetooth.ble;

import retrofit.RetrofitError;

public interface ILockAuthResponse {
    public void success();
    public void fail(RetrofitError error);
}

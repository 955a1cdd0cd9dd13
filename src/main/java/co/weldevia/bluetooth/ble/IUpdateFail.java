/*
 * Single callback that signals a failed update, with no reason attached.
 */
package co.weldevia.bluetooth.ble;

public interface IUpdateFail {
    public void onFail();
}

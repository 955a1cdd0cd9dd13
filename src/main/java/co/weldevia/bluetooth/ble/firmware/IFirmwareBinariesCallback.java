/*
 * Delivers the app and parameter images as byte arrays, or an error text.
 */
package co.weldevia.bluetooth.ble.firmware;

public interface IFirmwareBinariesCallback {
    void fail(String error);

    void success(byte[] appBytes, byte[] paramsBytes);
}

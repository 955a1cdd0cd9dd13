/*
 * Callback through which each EEPROM task reports its outcome as text.
 */
package co.weldevia.bluetooth.ble.firmware;

public interface IEEPROMTaskResponse {
    void fail(String message);

    void success(String message);
}

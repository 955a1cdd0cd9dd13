/*
 * Receives log lines and percent progress from firmware commands and segment transfers.
 */
package co.weldevia.bluetooth.ble.firmware;

public interface IFirmwareMachineLogMonitor {
    void message(String str);

    void progress(int percent, String message);
}

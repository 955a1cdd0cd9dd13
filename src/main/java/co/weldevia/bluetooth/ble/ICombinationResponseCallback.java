/*
 * Receives the firmware check outcome: sync the combination, or update first.
 */
package co.weldevia.bluetooth.ble;

public interface ICombinationResponseCallback {
    public void doUpdateFirmware(String url, boolean critical, String combination);
    public void doSyncCombination(String combination);
}

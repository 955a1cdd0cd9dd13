/*
 * Request body with the current firmware version string; platform starts as Firmware.
 */
package co.weldevia.service.model;

public class FirmwareVersionRequest {

    public String current_version;
    public String platform = "Firmware";

    public FirmwareVersionRequest (String version) {
        current_version = version;
    }
}

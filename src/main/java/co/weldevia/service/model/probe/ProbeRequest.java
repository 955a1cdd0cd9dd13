package co.weldevia.service.model.probe;

@SuppressWarnings({"unused", "WeakerAccess"}) public class ProbeRequest {

    /**
     * The BLE serial number.
     */
    public String  serial_number;
    /**
     * The RSSI value.
     */
    public Integer rssi         = 0;

    // rssi stays 0 unless a caller sets it after construction.
    public ProbeRequest(String serialNumber) {
        this.serial_number = serialNumber;
    }
}

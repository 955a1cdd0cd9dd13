package co.weldevia.bluetooth.ble.firmware;

/**
 * EEPROM map of the lock: 64 KiB holding two images, each a data (program) segment followed by
 * its params segment. Addresses go out as 16 bits, so EE_SIZE, one past the last byte, is never a
 * valid address.
 */
public class EEMapp {
    public static final int EE_SIZE = 0x10000;
    public static final int DS_SIZE = 0x7000;
    public static final int PS_SIZE = 0x1000;

    public static final int DS1_ADDR = 0x0000;
    public static final int PS1_ADDR = DS1_ADDR + DS_SIZE;
    public static final int DS2_ADDR = EE_SIZE / 2;
    public static final int PS2_ADDR = DS2_ADDR + DS_SIZE;

    /**
     * Where the 4 combination digits sit inside a params segment.
     */
    public static final int COMBINATION_CODE_OFFSET = 0x0010;
}

package co.weldevia.bluetooth.ble.firmware;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Bytes of a firmware reply or an EEPROM address. A reply's first ("most signification") byte is
 * its header and the rest its payload. An int is held big-endian, high byte first.
 */
public class ByteData {
    private final byte[] bytes;

    public ByteData(byte[] bytes) {
        this.bytes = bytes;
    }

    public ByteData(int value) {
        this.bytes = ByteBuffer.allocate(4).putInt(value).array();
    }

    public int getSize() {
        return bytes.length;
    }

    public byte[] getWithoutMostSignificationByte() {
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    /**
     * The last two bytes, high byte first: the 16-bit EEPROM address of an int.
     */
    public byte[] get2Bytes() {
        return Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length);
    }

    public String toHexString() {
        return toHex(bytes);
    }

    public String toHexStringWithoutMostSignificationByte() {
        return toHex(getWithoutMostSignificationByte());
    }

    private static String toHex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

package co.weldevia.bluetooth.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One advertising data structure of a BLE scan record: a length byte, then a type byte and
 * length - 1 data bytes.
 */
public class AdRecord {
    public static final int TYPE_UUID128_INCOMPLETE = 0x06;
    public static final int TYPE_UUID128_COMPLETE = 0x07;

    private final int type;
    private final byte[] data;

    public AdRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Reads structures until a zero length (the padding after the last one) or the end of the
     * record. A structure running past the end is dropped.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<AdRecord>();
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            records.add(new AdRecord(scanRecord[index + 1] & 0xFF,
                    Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length)));
            index += length + 1;
        }
        return records;
    }

    public int getType() {
        return type;
    }

    /**
     * A 128-bit service UUID list (sent least significant byte first) gives its first UUID in the
     * usual 8-4-4-4-12 form; any other record gives its data in hex.
     */
    public String getDecodedRecord() {
        if ((type == TYPE_UUID128_INCOMPLETE || type == TYPE_UUID128_COMPLETE) && data.length >= 16) {
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, 16).order(ByteOrder.LITTLE_ENDIAN);
            long leastSignificant = buffer.getLong();
            return new UUID(buffer.getLong(), leastSignificant).toString();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Override
    public String toString() {
        return "AdRecord type " + type + ": " + getDecodedRecord();
    }
}

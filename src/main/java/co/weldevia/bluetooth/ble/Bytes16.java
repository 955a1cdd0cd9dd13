/*
 * Holds a value of exactly 16 bytes, built from a characteristic's value, a hex string or raw
 * bytes, and resized to that length. Equality and hashing go by content, text output is lowercase
 * hex, and subtract treats the bytes as an unsigned big-endian number.
 */
package co.weldevia.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.math.BigInteger;
import java.util.Arrays;

public class Bytes16 {
    private static final int LENGTH = 16;
    private static final String TAG = "Byte16";
    /**
     * All zeros by default; stays so when the input is null.
     */
    byte[] bytes={0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                  0x00, 0x00, 0x00};

    public Bytes16(BluetoothGattCharacteristic c) {
        fixAndSetBytes(c.getValue());
    }

    public Bytes16(String hexValue){
        fixAndSetBytes(hexStringToByteArray(hexValue));
    }
    public Bytes16(byte[] value){
        fixAndSetBytes(value);
    }

    /**
     * Longer input keeps its last 16 bytes. Shorter input is right-aligned after leading zeros, so
     * {0x01, 0x02} becomes fourteen zero bytes, then 01 02. Exactly 16 bytes are kept by
     * reference, not copied.
     */
    private void fixAndSetBytes(byte[] value) {
        if (value == null) {
            Log.e(TAG, "Can not accept bytes = null:");
        } else {
            if (value.length > LENGTH) {
                Log.e(TAG, "Can not accept bytes.length more than " + LENGTH + ". it will be truncated. bytes.length=" + value.length);
                System.arraycopy(value, value.length - LENGTH, bytes, 0, LENGTH);
            } else {
                if (value.length < LENGTH) {
                    Log.d(TAG, "Fix bytes size");
                    System.arraycopy(value, 0, bytes, LENGTH - value.length, value.length);
                } else {
                    bytes = value;
                }
            }
        }

    }

    /**
     * Reads two hex digits per byte, high digit first: "1f" gives (1 << 4) + 15 = 31. An
     * odd-length string throws on the last charAt.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public byte[] getBytes(){
        return bytes;
    }

    public String toHexString(){
        String result = "";
        for(byte b: getBytes()){
            // %02x prints a negative byte as its unsigned value, so (byte) 0xff gives "ff".
            result += String.format("%02x",b);
        }
        return result;
    }

    @Override
    public String toString() {
        return toHexString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Bytes16 bytes16 = (Bytes16) o;

        if (!Arrays.equals(bytes, bytes16.bytes)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return bytes != null ? Arrays.hashCode(bytes) : 0;
    }

    /**
     * BigInteger.toByteArray adds a leading zero byte when the top bit is set, giving 17 bytes
     * that fixAndSetBytes trims to the last 16. Example: a value ending in 0x10, minus 1, ends in
     * 0x0f.
     */
    public Bytes16 subtract(Integer amount) {
        BigInteger x = new BigInteger(1,bytes);
        BigInteger y = new BigInteger(String.valueOf(amount));
        return new Bytes16(x.subtract(y).toByteArray());
    }
}

/*
 * Stand-in for the physical WeldeVia Bluetooth bike lock, which a Robolectric host cannot have. It
 * plays the lock's side of the radio through Robolectric's Bluetooth shadows: it advertises to the
 * LE scan callbacks registered with the adapter, takes the connections the app opens to its
 * address, and answers on the main looper, one callback at a time, as a peripheral does.
 */
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import co.weldevia.bluetooth.ble.firmware.EEMapp;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One lock: its serial (the advertised device name), MAC address, AES key, combination and
 * firmware version. After the phone subscribes to the challenge it sends a fresh challenge; the
 * answer written back is checked against its key, and the lock replies with its lock auth (its own
 * answer to the written bytes, which the server can check) and, if the answer was right, with its
 * lock state, again on every change. Firmware commands read and write a 64 KiB EEPROM holding two
 * images; the combination sits in the params segment of the running image.
 */
public class LockDeviceStandIn {
    static final UUID OAUTH = UUID.fromString("693DFEDF-2834-4DBB-8F59-E426C093BA26");
    static final UUID CHALLENGE = UUID.fromString("0ebfc6e7-9cc5-4cbd-af21-fee21256d4f9");
    static final UUID RESPONSE = UUID.fromString("b5db1ee0-5c2d-4b56-866d-6297702f85d0");
    static final UUID STATE = UUID.fromString("61869647-7b4e-4643-9c76-95d745ce501e");
    static final UUID AUTH = UUID.fromString("dc186f74-38d3-47ec-af06-521471d29fe0");
    static final UUID FIRMWARE = UUID.fromString("96795A0E-FBC5-4219-8439-A6BEC823531B");
    static final UUID FW_RESPONSE = UUID.fromString("6dccad17-fc5f-43fb-9b48-c8de5c6a2b54");
    static final UUID FW_COMMAND = UUID.fromString("a58066e9-8f3e-40a9-b3cb-d93240dbc2dc");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Signal strength reported with each advertisement, in dBm. */
    static final int RSSI = -60;

    private final BluetoothDevice device;
    private final byte[] key;
    private final String version;
    /** Erased bytes read 0xFF. Firmware commands address it with 16 bits, high byte first. */
    private final byte[] eeprom = new byte[EEMapp.EE_SIZE];
    private int image;
    private boolean swapPending;
    private boolean locked = true;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Link link;

    /**
     * keyHex is the 32-digit key as the server keeps it, combination its 4 digits (e.g. "1243").
     */
    public LockDeviceStandIn(String serial, String mac, String keyHex, String combination, String firmwareVersion) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(serial);
        shadow.setGattConnectionInterceptor(gatt -> link = new Link(gatt));
        key = new byte[keyHex.length() / 2];
        for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
        version = firmwareVersion;
        Arrays.fill(eeprom, (byte) 0xFF);
        for (int i = 0; i < 4; i++) eeprom[combinationAddress() + i] = (byte) (combination.charAt(i) - '0');
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Sends one advertisement (flags, the service UUID, the name; 62 bytes like a scan record with
     * its scan response) to every LE scan running on the adapter; returns how many it reached.
     */
    public int advertise() {
        ByteBuffer record = ByteBuffer.allocate(62).put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        byte[] uuid = ByteBuffer.allocate(16).putLong(OAUTH.getMostSignificantBits()).putLong(OAUTH.getLeastSignificantBits()).array();
        for (int i = 15; i >= 0; i--) record.put(uuid[i]);
        byte[] name = device.getName().getBytes();
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        Set<BluetoothAdapter.LeScanCallback> scans = adapter.getLeScanCallbacks();
        for (BluetoothAdapter.LeScanCallback scan : scans) main.post(() -> scan.onLeScan(device, RSSI, record.array()));
        return scans.size();
    }

    /** The rider closes or opens the lock; an authorized phone is told. */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (isAuthorized()) link.notify(STATE, state());
    }

    public boolean isLocked() {
        return locked;
    }

    /** True while the app holds an open connection to the lock. */
    public boolean isConnected() {
        return link != null && link.open();
    }

    /** True once the phone of the current connection has answered the challenge rightly. */
    public boolean isAuthorized() {
        return isConnected() && link.authorized;
    }

    /** The 4 combination digits stored for the running image. */
    public String getCombination() {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 4; i++) digits.append(eeprom[combinationAddress() + i]);
        return digits.toString();
    }

    public byte[] getEeprom() {
        return eeprom;
    }

    /** 0 or 1: the image the lock runs; a swap takes effect at the next reset. */
    public int getImageInUse() {
        return image;
    }

    private int combinationAddress() {
        return (image == 0 ? EEMapp.PS1_ADDR : EEMapp.PS2_ADDR) + EEMapp.COMBINATION_CODE_OFFSET;
    }

    private byte[] state() {
        return new byte[]{(byte) (locked ? 1 : 0)};
    }

    /**
     * The answer to a 16-byte value under the lock's key: AES/ECB without padding in the decrypt
     * direction, applied to the bytes in reverse order and reversed back.
     */
    private byte[] answer(byte[] value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return reverse(cipher.doFinal(reverse(value)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }

    /**
     * One connection from the app. It takes the place of the app's callback on the shadow gatt, so
     * it sees each request the shadow completes at once, acts on it as the lock, and hands the
     * completion on to the app's callback later on the main looper.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        final Set<UUID> subscribed = new HashSet<>();
        byte[] expected;
        boolean authorized;

        Link(BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            this.gatt = gatt;
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            shadow.addDiscoverableService(service(OAUTH, CHALLENGE, RESPONSE, STATE, AUTH));
            shadow.addDiscoverableService(service(FIRMWARE, FW_RESPONSE, FW_COMMAND));
            post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        }

        /** The challenge response is written, the command written and notified, the rest notified. */
        private BluetoothGattService service(UUID uuid, UUID... ids) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID id : ids) {
                int properties = id.equals(RESPONSE) ? BluetoothGattCharacteristic.PROPERTY_WRITE
                        : id.equals(FW_COMMAND) ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, properties,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
                characteristics.put(id, characteristic);
            }
            return service;
        }

        boolean open() {
            return !((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed();
        }

        /** After the app closes the gatt the stack delivers nothing more, so neither does this. */
        void post(Runnable callback) {
            main.post(() -> {
                if (open()) callback.run();
            });
        }

        void notify(UUID id, byte[] value) {
            if (!subscribed.contains(id)) return;
            BluetoothGattCharacteristic characteristic = characteristics.get(id);
            post(() -> {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic);
            });
        }

        void reply(byte... payload) {
            byte[] value = new byte[payload.length + 1];
            value[0] = (byte) value.length;
            System.arraycopy(payload, 0, value, 1, payload.length);
            notify(FW_RESPONSE, value);
        }

        /**
         * Runs one firmware command frame, [length, id] or [length, id, size, address high,
         * address low, data...], and notifies the reply [length, payload...].
         */
        private void command(byte[] frame) {
            int size = frame.length > 2 ? frame[2] & 0xFF : 0;
            int at = frame.length > 4 ? (frame[3] & 0xFF) << 8 | frame[4] & 0xFF : 0;
            switch (frame[1]) {
                case 0x00: // NOP
                    reply();
                    break;
                case 0x02: // GET_VERSION
                    reply(version.getBytes());
                    break;
                case 0x03: // READ_EEPROM
                    reply(Arrays.copyOfRange(eeprom, at, at + size));
                    break;
                case 0x04: // WRITE_EEPROM
                    System.arraycopy(frame, 5, eeprom, at, size);
                    reply((byte) size);
                    break;
                case 0x07: // RESET: the lock restarts on the swapped image and the link drops
                    if (swapPending) image ^= 1;
                    swapPending = false;
                    drop();
                    break;
                case 0x08: // GET_IMAGE_IN_USE
                    reply((byte) image);
                    break;
                case 0x09: // SWAP_EE_IMAGE
                    swapPending = true;
                    reply((byte) 1);
                    break;
            }
        }

        void drop() {
            link = null;
            post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        /** A client configuration write turns notifications of its characteristic on or off. */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID id = descriptor.getCharacteristic().getUuid();
            boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (on) subscribed.add(id);
            else subscribed.remove(id);
            post(() -> app.onDescriptorWrite(g, descriptor, status));
            if (on && id.equals(CHALLENGE)) {
                byte[] challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                expected = answer(challenge);
                authorized = false;
                notify(CHALLENGE, challenge);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            post(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (characteristic.getUuid().equals(RESPONSE)) {
                authorized = Arrays.equals(value, expected);
                notify(AUTH, answer(value));
                if (authorized) notify(STATE, state());
            } else if (characteristic.getUuid().equals(FW_COMMAND)) {
                command(value);
            }
        }
    }
}

/*
 * Runs GATT operations one at a time through a BluetoothGattQueue. addRequest enqueues a request
 * and starts the queue only when nothing is in flight; each read, write, RSSI or reliable-write
 * completion sends the next one. Connection state changes reach subclasses through four abstract
 * hooks, and on disconnect, failure or an unknown state the queue is cleared and the gatt closed.
 * The helper methods turn notification enabling and characteristic writes into queued requests.
 */
package co.weldevia.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

/*
    This class is used to handle all to OS Bugs when android handles opening Gatt service or
    handling our Sync and status requests.
    Each request is saved in a queue and to not get any asynchronous request
 */
public abstract class BluetoothStableGattCallback extends BluetoothGattCallback {
    /**
     * One queue per callback, for every request on its connection; emptied on each disconnect or
     * failure.
     */
    BluetoothGattQueue queue;
    private final Object lock;
    private static final String TAG = "Gatt";
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor (0x2902), which turns
     * remote notifications on.
     */
    public static final String UUID_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    public BluetoothStableGattCallback() {
        this.queue = new BluetoothGattQueue();
        // The queue's own monitor, which sendNext holds as well: a completion callback on the
        // binder thread and addRequest cannot interleave.
        lock = queue;
    }

    /**
     * newState is checked first; the GATT_FAILURE branch runs only when newState matches none of
     * the four known states.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) { //Verify if it's already connected to a GATT server
            Log.d(TAG, "Gatt Connected");
            gattConnected(gatt);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(TAG, "Gatt Disconnected");
            // Pending requests belong to the dropped connection; clearing also resets the busy
            // flag, so a later addRequest starts sending again.
            queue.clear();
            gattDisconnected(gatt);
            gatt.close(); //Clean up
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            Log.d(TAG, "Gatt Connecting");
            //Connecting handling is not needed
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            Log.d(TAG, "Gatt Disconnecting");
            //Disconnecting handling is not needed
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            Log.d(TAG, "Gatt Failed");
            gatt.close(); //Clean up
            queue.clear();   // the state is not known
            gattFail();
        } else {
            Log.e(TAG, "Gatt bug on connection, status: " + status + ", newState: " + newState);
            gatt.close(); //Clean up
            queue.clear();   // the state is not known
            gattUnknownError();
        }
    }

    /**
     * Every completion callback advances the queue whatever its status, so a failed operation does
     * not stall later requests.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        Log.d(TAG, "ReadRemoteRssi");
        queue.sendNext(gatt);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        Log.d(TAG, "ReliableWriteCompleted");
        queue.sendNext(gatt);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.d(TAG, "DescriptorWrite");
        queue.sendNext(gatt);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        Log.d(TAG, "DescriptorRead");
        queue.sendNext(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.d(TAG, "CharacteristicRead");
        queue.sendNext(gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.d(TAG, "CharacteristicWrite");
        queue.sendNext(gatt);
    }

    /**
     * Notifications are not replies to queued requests, so they do not advance the queue.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Holds the queue's monitor across add and the busy check. If a request is already in flight,
     * this one waits for the next completion callback.
     */
    public void addRequest(BluetoothGatt gatt, Request request) {
        Log.d(TAG, "makeRequest");
        synchronized (lock) {
            queue.add(request);
            if (!queue.isBusy()) {
                queue.sendNext(gatt);
            }
        }
    }

    /**
     * setCharacteristicNotification enables delivery locally only; the descriptor write that
     * enables it on the device is queued. If the characteristic has no config descriptor, only the
     * local step happens.
     */
    public void enableRemoteNotification(BluetoothGatt gatt, BluetoothGattCharacteristic mCharacteristic) {
        gatt.setCharacteristicNotification(mCharacteristic, true);
        BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(UUID.fromString(UUID_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            // Set when queued, since sendNext sets values only for characteristic writes, not for
            // descriptors.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            addRequest(gatt, new Request(descriptor, Request.WRITE));
        }
    }

    /**
     * Service discovery must have found the service: getService returns null otherwise, and the
     * next line throws. A missing characteristic returns null.
     */
    public BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, String serviceUuid, String characteristicUuid){
        BluetoothGattService mService = gatt.getService(UUID.fromString(serviceUuid));
        return mService.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * The write is only queued; the command is set on the characteristic when the request reaches
     * the front.
     */
    public void writeCharacteristic(byte[] command, BluetoothGatt gatt, String serviceUuid, String characteristicUuid){
        final BluetoothGattCharacteristic mCharacteristic = getCharacteristic(gatt, serviceUuid, characteristicUuid);
        addRequest(gatt, new Request(mCharacteristic, Request.WRITE, command));
    }

    /**
     * Called after the queue is cleared and before gatt.close.
     */
    abstract void gattDisconnected(BluetoothGatt gatt);

    abstract void gattConnected(BluetoothGatt gatt);

    /**
     * Called after close and clear, for GATT_FAILURE with an unrecognised state.
     */
    abstract void gattFail();

    /**
     * Called for any other status and state pair, after close and clear.
     */
    abstract void gattUnknownError();
}

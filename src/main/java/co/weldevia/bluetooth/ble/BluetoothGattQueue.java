package co.weldevia.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs GATT requests one at a time: the next one is sent only from a completion callback. The flag
 * marks that a request is in flight. Sending and clearing hold the queue's monitor, which
 * addRequest holds too.
 */
public class BluetoothGattQueue extends ConcurrentLinkedQueue<Request> {

    private boolean isRunning = false;

    public synchronized void sendNext(BluetoothGatt gatt) {
        Object item;
        if (!this.isEmpty()) {
            Log.d("Gatt","Sending Request");
            // Set before sending, so that addRequest does not start a second operation while this
            // one is outstanding.
            isRunning = true;
            Request request = this.remove();
            item = request.getItem();
            boolean sent = false;
            if (item instanceof BluetoothGattCharacteristic) {
                if (request.getMode() == Request.READ) { // if it's read
                    sent = gatt.readCharacteristic((BluetoothGattCharacteristic) item);
                } else { // else it's write
                    // The value travels with the request, so a later write to the same
                    // characteristic cannot overwrite it while this one waits in the queue.
                    ((BluetoothGattCharacteristic) item).setValue(request.getValue());
                    sent = gatt.writeCharacteristic((BluetoothGattCharacteristic) item);
                }
            } else if (item instanceof BluetoothGattDescriptor) {
                if (request.getMode() == Request.READ) { // if it's read
                    sent = gatt.readDescriptor((BluetoothGattDescriptor) item);
                } else { // else it's write
                    sent = gatt.writeDescriptor((BluetoothGattDescriptor) item);
                }
            }
            // A request the stack refused, or one with no item, gets no completion callback, so
            // the next one goes out now.
            if (!sent) {
                sendNext(gatt);
            }
        }else{
            // Cleared only once a completion finds nothing left, so the next addRequest sends at
            // once.
            isRunning = false;
        }
    }

    /**
     * Returns true while a request is in flight.
     */
    public boolean isBusy(){
        return isRunning;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        // After a clear nothing is outstanding, so the next addRequest has to send directly.
        isRunning = false;
    }
}

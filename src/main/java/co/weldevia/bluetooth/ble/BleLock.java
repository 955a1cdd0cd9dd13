/*
 * Wraps a Bluetooth device as an adapter list item that shows the device name as first text and
 * the address as second text, and uses the name as a string id. It has no integer id and no image.
 * Equality and hash code follow only the wrapped device.
 */
package co.weldevia.bluetooth.ble;

import android.bluetooth.BluetoothDevice;

import co.weldevia.service.model.IAdapterListItem;

public class BleLock implements IAdapterListItem {

    BluetoothDevice device;

    public BleLock(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }


    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public Boolean isIdInt() {
        return false;
    }

    @Override
    public String getFirstText() {
        return device.getName();
    }

    @Override
    public String getSecondText() {
        return device.getAddress();
    }

    @Override
    public String getStringId() {
        return device.getName();
    }

    @Override
    public Integer getIntId() {
        return null;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    /**
     * Two wrappers are equal when their devices are equal or both are null; hashCode matches this
     * by using the device's hash, or 0 for a null device.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleLock bleLock = (BleLock) o;

        if (device != null ? !device.equals(bleLock.device) : bleLock.device != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return device != null ? device.hashCode() : 0;
    }
}

/*
 * Wraps a BluetoothDevice; BleManager keys its connections and its scan duplicates by this MAC.
 */
package com.qualaria.ynblelib.clj.data;

import android.bluetooth.BluetoothDevice;

/**
 * A remote device found by a scan or named by its MAC address.
 */
public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getMac() {
        return device.getAddress();
    }
}

/*
 * Callbacks BleManager gives a running scan: onScanStarted once, then onLeScan for every result
 * and onScanning for each new MAC.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.data.BleDevice;

/**
 * What a scan reports while it runs: its start, each new device, and each result.
 */
public interface BleScanPresenterImp {
    /**
     * False when Bluetooth is off or a scan already runs, and nothing follows then.
     */
    void onScanStarted(boolean success);

    /**
     * Called once for each device, the first time the scan finds it.
     */
    void onScanning(BleDevice bleDevice);

    /**
     * Called for every scan result, repeats included.
     */
    void onLeScan(BleDevice bleDevice);
}

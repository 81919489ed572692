/*
 * Adds scan reporting to the GATT connection callbacks of BleGattCallback; onScanFinished receives
 * a single BleDevice, and onLeScan is an empty default that subclasses need not override.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.data.BleDevice;

/**
 * 扫描并连接的回调，包含了扫描结束、蓝牙连接成功和断开，蓝牙连接失败等等回调监听
*/

public abstract class BleScanAndConnectCallback extends BleGattCallback
        implements BleScanPresenterImp {
    public abstract void onScanFinished(BleDevice scanResult);

    @Override
    public void onLeScan(BleDevice bleDevice) {
    }
}

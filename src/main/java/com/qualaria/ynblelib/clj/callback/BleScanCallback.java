/*
 * Scan listener whose onScanFinished receives a list of BleDevice; onLeScan is an empty default
 * that subclasses may override.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.data.BleDevice;

import java.util.List;

/**
 * 扫描用的回调，扫描结束时返回扫描到的设备列表
 */
public abstract class BleScanCallback implements BleScanPresenterImp {
    public abstract void onScanFinished(List<BleDevice> scanResultList);

    @Override
    public void onLeScan(BleDevice bleDevice) {
    }
}

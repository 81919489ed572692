package com.qualaria.ynblelib.clj.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import com.qualaria.ynblelib.clj.data.BleDevice;
import com.qualaria.ynblelib.clj.exception.BleException;

/**
 * @BleGattCallback继承自@BluetoothGattCallback，用于监听GATT连接的各个阶段：
 * 1.连接开始
 * 2.连接成功
 * 3.连接失败
 * 4.连接断开（主动断开或异常断开）
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleGattCallback extends BluetoothGattCallback {
    /**
     * 连接成功
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * 连接断开
     *
     * @param isActiveDisConnected 是否主动断开
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice,
                                        BluetoothGatt gatt, int status);

    /**
     * 连接开始
     */
    public abstract void onStartConnect();

    /**
     * 连接失败
     */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

}

/*
 * Abstract indicate listener; subclasses implement enable success, enable failure with a
 * BleException, and receipt of changed characteristic values as raw bytes.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

/**
 * Indicate的回调：开启结果以及Characteristic数据变化的监听
 * 类似于@BleNotifyCallback
 */
public abstract class BleIndicateCallback extends BleBaseCallback {
    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}

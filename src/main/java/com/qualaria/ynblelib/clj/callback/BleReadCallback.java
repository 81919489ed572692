/*
 * Abstract read listener; subclasses implement one method that takes the bytes read and one that
 * takes the BleException on failure.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

/**
 * 读数据的回调：读取Characteristic成功时返回读到的数据，失败时返回异常
*/

public abstract class BleReadCallback extends BleBaseCallback {
    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}

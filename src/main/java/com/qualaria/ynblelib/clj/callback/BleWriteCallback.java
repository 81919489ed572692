/*
 * Abstract write listener; success receives the current packet number, the total packet count and
 * the bytes just written, and failure receives a BleException.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

/**
 * 写数据的回调：返回当前写入的包序号、总包数以及刚写入的数据，失败时返回异常
*/

public abstract class BleWriteCallback extends BleBaseCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}

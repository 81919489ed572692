/*
 * Abstract notify listener with the same three methods as the indicate callback: enable success,
 * enable failure with a BleException, and changed characteristic bytes.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

/**
* Notify的回调：外设异步更新Characteristic的值给CENTRAL，无需请求。
*/

public abstract class BleNotifyCallback extends BleBaseCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}

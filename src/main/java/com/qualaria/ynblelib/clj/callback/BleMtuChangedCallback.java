/*
 * Abstract MTU listener; subclasses implement both the success method, which receives the MTU as
 * an int, and the failure method, which receives a BleException.
 */
package com.qualaria.ynblelib.clj.callback;

import com.qualaria.ynblelib.clj.exception.BleException;

/**
 * 关于@BleMtuChangedCallback
 <p>
 * MTU请求用于告诉外围蓝牙设备你想要发送多大的数据包。
 * 该回调返回设置MTU的结果
 */
public abstract class BleMtuChangedCallback extends BleBaseCallback {
    /**
     * 返回的是响应“请求”成功后的字节数
     * @param mtu
     */
    public abstract void onMtuChanged(int mtu);

    public abstract void onSetMTUFailure(BleException exception);
}

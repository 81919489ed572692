package com.qualaria.ynblelib.qualaria.callback;

import com.qualaria.ynblelib.clj.callback.BleGattCallback;

/**
 * What the app implements for YnBleManager; BleGattCallback holds every method it is called on.
 */
public abstract class YnBleConnectCallback extends BleGattCallback {
}

/*
 * Signals whether an unlock command succeeded or failed, carrying no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleUnLockCallback {

    void onSuccess();

    void onFail();
}

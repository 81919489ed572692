/*
 * Delivers the battery value on success, or signals failure with no detail.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleSyncTimeBatteryCallback {

    void onSuccess(int battery);

    void onFail();
}

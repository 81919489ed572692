/*
 * Delivers a YnBleCapability object on success, or signals failure with no detail.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.YnBleCapability;

public interface YnBleGetCapabilityCallback {
    void onSuccess(YnBleCapability ynBleCapability);

    void onFail();
}

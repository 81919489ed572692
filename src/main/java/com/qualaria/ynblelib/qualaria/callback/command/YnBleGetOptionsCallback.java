/*
 * Delivers a YnBleOptions object on success, otherwise signals failure with no detail.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.YnBleOptions;

public interface YnBleGetOptionsCallback {

    void onSuccess(YnBleOptions ynBleOptions);

    void onFail();
}

/*
 * Returns a YnBleOptions object after a successful set, or signals failure otherwise.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.YnBleOptions;

public interface YnBleSetOptionsCallback {
    void onSuccess(YnBleOptions ynBleOptions);

    void onFail();
}

/*
 * Two outcomes for a characteristic change, success or failure, with no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleIndicateCallback {

    void onCharacteristicChangedSuccess();
    void onCharacteristicChangedFail();
}

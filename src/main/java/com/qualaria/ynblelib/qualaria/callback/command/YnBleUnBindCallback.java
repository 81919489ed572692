/*
 * Signals whether an unbind command succeeded or failed, carrying no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleUnBindCallback {

    void onSuccess();

    void onFail();
}

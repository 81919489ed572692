/*
 * Signals whether an authorization request succeeded or failed, carrying no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleRequestAuthCallback {

    void onSuccess();

    void onFail();

}

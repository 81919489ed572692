/*
 * Reports whether a cancel command succeeded or failed, carrying no data.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleCancleCallback {

    void onSuccess();

    void onFail();

}

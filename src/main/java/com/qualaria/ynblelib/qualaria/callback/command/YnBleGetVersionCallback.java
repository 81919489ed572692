/*
 * Reports software and hardware version strings on success, or failure with no detail.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleGetVersionCallback {

    void onSuccess(String softwareVersion,String hardwareVersion);

    void onFail();
}

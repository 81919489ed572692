/*
 * Reports total and userCount values on success, or failure with no detail.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleGetUserStatisticsCallback {

    void onSuccess(int total, int userCount);

    void onFail();
}

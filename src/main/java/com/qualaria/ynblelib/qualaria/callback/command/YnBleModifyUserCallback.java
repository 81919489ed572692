/*
 * Reports a modify-user result: type, index and user id, full admin slots, existing password, or
 * failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleModifyUserCallback {

    void onSuccess(int type, int index, int userId);

    void onAdminFull(int type);

    void onPasswordExist();

    void onFail();
}

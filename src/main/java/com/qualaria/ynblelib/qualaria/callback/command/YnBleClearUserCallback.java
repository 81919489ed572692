/*
 * Reports a clear-user result: the number cleared, refusal to delete the only admin, or failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleClearUserCallback {

    void onSuccess(int clearUserCount);

    /**
     * 当前锁上只有一个管理员，且不允许删除
     */
    void onDelOnlyAdmin();

    void onFail();
}

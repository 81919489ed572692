/*
 * Callback for an admin pairing command, with one method per outcome: success with user id and
 * index, timeout, waiting, wrong admin password, illegal state, or failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleAdminPairCallback {

    /***
     *
     * @param userId 用户id
     * @param index 索引
     */
    void onSuccess(String userId, int index);

    /**
     * 功能超时退出
     */
    void onTimeout();


    void onWaiting();

    /**
     * admin 密码错误
     */
    void onIdentifyFail();

    /**
     * 门锁工作在等待添加新管理员配对
     */
    void onIllegal();

    void onFail();

}

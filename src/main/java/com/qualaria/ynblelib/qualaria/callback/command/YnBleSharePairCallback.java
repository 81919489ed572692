/*
 * Reports a share pairing outcome: success with user id and index, timeout, illegal pairing state,
 * no user space left, or failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleSharePairCallback {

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


    /**
     * 门锁工作在等待添加新管理员配对
     */
    void onIllegal();

    /**
     * 门锁用户空间不足
     */
    void onBleFull();

    void onFail();

}

/*
 * Receives the progress and outcome of enrolling a user credential: success and waiting may fire
 * several times, while the rest report retry, existing credentials, full storage, timeout or
 * failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleEnrollUserCallback {

    /**
     * 在增加用户指纹时多次触发
     */
    void onSuccess(int type, int userId, int enrollIndex);


    /**
     * 在增加用户指纹时多次触发
     */
    void onWaiting(int second);


    void onContinue();

    /**
     * 需要重新按指
     * 增加用户指纹错误
     */
    void onBadQuality();

    /**
     * 普通用户满
     */
    void onAdminFull(int type);


    void onFingerprintExist();

    void onRFICExist();

    void onPasswordExist();


    void onFingerprintFull();

    void onRFICEFull();

    void onPasswordFull();

    void onTimeOut();

    void onFail();

}

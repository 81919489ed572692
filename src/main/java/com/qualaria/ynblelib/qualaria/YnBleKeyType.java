package com.qualaria.ynblelib.qualaria;

/**
 * UNDEFINE is 0, so an int that was never set reads as undefined. FACE is 8, not 7.
 */
public class YnBleKeyType {
    public static final int UNDEFINE  = 0;//未定义
    public static final int FINGERPRINT = 1;//指纹
    public static final int PASSWORD = 2;//密码
    public static final int RFIC = 3;//射频卡
    public static final int KEY = 4;//钥匙
    public static final int REMOTE = 5;//遥控器
    public static final int BLUETOOTH = 6;//蓝牙
    public static final int APP = 7;//APP
    public static final int FACE = 8;//人脸
    public static final int TEMP_PASSWORD = 9;//临时密码
}

/*
 * Two int codes that mark a key as deleted (0) or added (1).
 */
package com.qualaria.ynblelib.qualaria;

public class YnBleKeyOperation {
    public static final int DELETE  = 0;//删除
    public static final int ADD = 1;//增加
}

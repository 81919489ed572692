/*
 * Two int codes that mark a key as non-admin (0) or admin (1).
 */
package com.qualaria.ynblelib.qualaria;

public class YnBleKeyPropertyType {
    public static final int NOT_ADMIN  = 0;//非管理员
    public static final int ADMIN = 1;//管理员
}

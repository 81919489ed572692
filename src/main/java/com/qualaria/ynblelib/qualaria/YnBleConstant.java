/*
 * Holds five 128-bit UUID strings, one for a primary service and four for characteristics; the
 * four characteristic UUIDs differ from the service UUID only in the last digit of the first
 * group.
 */
package com.qualaria.ynblelib.qualaria;

public abstract class YnBleConstant {
    public final static String UUID_PRIMARY_SERVICE  = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public final static String UUID_CHARACTERISTIC_NOENCRYPT_WRITE = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public final static String UUID_CHARACTERISTIC_NOENCRYPT_INDICATE = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public final static String UUID_CHARACTERISTIC_ENCRYPT_WRITE = "6e400004-b5a3-f393-e0a9-e50e24dcca9e";
    public final static String UUID_CHARACTERISTIC_ENCRYPT_INDICATE = "6e400005-b5a3-f393-e0a9-e50e24dcca9e";
}

/*
 * Writes info and error lines under one tag, but only while the static isPrint flag is set.
 */
package com.qualaria.ynblelib.clj.utils;

import android.util.Log;

/**
 * The library's log, on by default and silenced by BleManager.enableLog(false).
 */
public final class BleLog {
    private static final String TAG = "YnBleLib";
    public static boolean isPrint = true;

    public static void i(String msg) {
        if (isPrint) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isPrint) {
            Log.e(TAG, msg);
        }
    }
}

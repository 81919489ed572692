/*
 * Failure report passed to callbacks: one of the three codes below, plus the text description
 * BleManager writes.
 */
package com.qualaria.ynblelib.clj.exception;

import java.io.Serializable;

/**
 * Why a connection or a GATT operation failed.
 */
public class BleException implements Serializable {
    /**
     * The connection failed or dropped before it was established.
     */
    public static final int ERROR_CODE_CONNECT = 101;
    /**
     * The platform refused a GATT operation or reported it failed.
     */
    public static final int ERROR_CODE_GATT = 102;
    /**
     * The device is not connected.
     */
    public static final int ERROR_CODE_NOT_CONNECTED = 103;

    /**
     * One of ERROR_CODE_CONNECT, ERROR_CODE_GATT or ERROR_CODE_NOT_CONNECTED when BleManager
     * builds it.
     */
    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}

package com.qualaria.ynblelib.clj.callback;

/**
 * Base of the callbacks that BleManager hands the result of one GATT operation to.
 */
public abstract class BleBaseCallback {
}

package com.qualaria.ynblelib.qualaria.callback;

import com.qualaria.ynblelib.clj.callback.BleScanCallback;

/**
 * What the app implements for YnBleManager; BleScanCallback holds every method it is called on.
 */
public abstract class YnBleScanCallback extends BleScanCallback {
}

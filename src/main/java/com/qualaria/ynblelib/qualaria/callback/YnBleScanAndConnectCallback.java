package com.qualaria.ynblelib.qualaria.callback;

import com.qualaria.ynblelib.clj.callback.BleScanAndConnectCallback;

/**
 * What the app implements for YnBleManager; BleScanAndConnectCallback holds every method it is called on.
 */
public abstract class YnBleScanAndConnectCallback extends BleScanAndConnectCallback {
}

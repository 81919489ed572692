/*
 * Reports synced user entries with their fingerprint index, sync completion, or failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleSyncUserCallback {

    void onSyncFinish();

    void onSuccess(int type, int index, int fingerprintIndex, int userId);

    void onFail();
}

/*
 * Reports each unlock record as id, type and date, sync completion, or failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleSyncHistoryCallback {
    void onSuccess(int unlockId, int unlockType, long unlockDate);

    void onSyncFinish();

    void onFail();
}

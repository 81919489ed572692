/*
 * Reports force-synced user entries as type, index and user id, sync completion, or failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

public interface YnBleForceSyncUserCallback {

    void onSuccess(int type, int index, int userId);

    void onSyncFinish();

    void onFail();
}

/*
 * Returns the seed as a string with the generated temporary password table, or reports failure.
 */
package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.util.List;

public interface YnBleGenRandTblCallback {


    void onSuccess(String seed, List<YnBleTempPswRand> tempMacPasswordTable);


    void onFail();
}

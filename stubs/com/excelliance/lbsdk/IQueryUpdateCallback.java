package com.excelliance.lbsdk;

/**
 * Stand-in for the Lebian update SDK's callback, answered by LebianSdk.queryUpdate.
 */
public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}

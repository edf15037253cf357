package com.excelliance.lbsdk;

import android.content.Context;

/**
 * Stand-in for the Lebian update SDK. There is no update server here: the callback gets the result
 * code that the system property lebian.update.result gives (0 when unset).
 */
public class LebianSdk {
    public static void queryUpdate(Context context, IQueryUpdateCallback callback, String extra) {
        callback.onUpdateResult(Integer.getInteger("lebian.update.result", 0));
    }
}

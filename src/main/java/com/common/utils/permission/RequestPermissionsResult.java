/*
 * Reduces the grant results of one permission request to a single yes or no through a stateless
 * shared instance; the activity and permission names are not consulted.
 */
package com.common.utils.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

public class RequestPermissionsResult implements IRequestPermissionsResult {
    private static final RequestPermissionsResult sInstance = new RequestPermissionsResult();

    public static RequestPermissionsResult getInstance() {
        return sInstance;
    }

    @Override
    public boolean doRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            // One denial anywhere, as in {0, -1, 0}, makes the whole answer false.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

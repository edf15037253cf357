/*
 * Asks the system only for those of the given permissions the activity lacks, through one
 * stateless shared instance, so an empty or fully granted list gives true with no request.
 */
package com.common.utils.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissions implements IRequestPermissions {
    private static final RequestPermissions sInstance = new RequestPermissions();

    public static RequestPermissions getInstance() {
        return sInstance;
    }

    @Override
    public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!CheckPermission.checkPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The answer arrives later at the activity's onRequestPermissionsResult with this
        // requestCode, so false here means pending, not denied.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }
}

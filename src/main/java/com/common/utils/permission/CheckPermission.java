/*
 * Compares the context's answer for one permission with PERMISSION_GRANTED, so any other result,
 * such as denied, counts as false.
 */
package com.common.utils.permission;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the app holds a permission.
 */
public class CheckPermission {
    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

/*
 * Declares how an activity asks for a set of permissions under one request code;
 * RequestPermissions implements it.
 */
package com.common.utils.permission;

import android.app.Activity;

public interface IRequestPermissions {
    /**
     * True when every permission is already granted; else asks for those not granted with
     * requestCode and returns false.
     */
    boolean requestPermissions(Activity activity, String[] permissions, int requestCode);
}

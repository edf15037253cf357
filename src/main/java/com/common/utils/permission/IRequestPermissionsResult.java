/*
 * Declares how an activity reads the grant results that come back for one permission request;
 * RequestPermissionsResult implements it.
 */
package com.common.utils.permission;

import android.app.Activity;

public interface IRequestPermissionsResult {
    /**
     * True only when every permission was granted; an empty result is a cancelled request.
     */
    boolean doRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults);
}

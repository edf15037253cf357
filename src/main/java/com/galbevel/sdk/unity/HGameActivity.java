/*
 * Runs a Unity player activity that requests phone-state and storage permissions at start-up and
 * calls a logging bridge's static init through reflection. It also exposes permission, quit and
 * update-query methods to the game. Results go back to Unity through SendMessageToUnity, which
 * wraps a callback name and payload in a JSON string for the PT_ThirdNoticer object's
 * ThirdListener method. requestGetPermission stores the request time, and
 * onRequestPermissionsResult checks it. After setNoRemind(true), a denial that comes back within
 * one second opens a dialog that leads to the app's system settings page.
 */
package com.galbevel.sdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.common.utils.permission.CheckPermission;
import com.common.utils.permission.IRequestPermissions;
import com.common.utils.permission.IRequestPermissionsResult;
import com.common.utils.permission.RequestPermissions;
import com.common.utils.permission.RequestPermissionsResult;
import com.excelliance.lbsdk.IQueryUpdateCallback;
import com.excelliance.lbsdk.LebianSdk;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HGameActivity extends UnityPlayerActivity  {
    /**
     * Static, so the value set through setNoRemind is kept across new instances of the activity;
     * the boxed Boolean is unboxed in onRequestPermissionsResult.
     */
    private static Boolean s_IgnoreNoRemind = false;
    /**
     * Holds the time of the latest request and stays 0 until requestGetPermission runs; the result
     * handler uses it to measure how fast a denial returned.
     */
    private long requestTimeMillis = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The boolean from the default request becomes the text "true" or "false", so the payload
        // is a JSON boolean, e.g. {"callbackName":"android_request_permission_result",
        // "what":true}.
        SendMessageToUnity("android_request_permission_result",requestDefaultPermission()+"");
        // If the bridge class is absent, the ClassNotFoundException is printed and start-up
        // continues; init is static, hence the null receiver.
        try {
            Class<?> ttApplogBridgeClass = Class.forName("com.galbevel.jdhcr.ttapplog.TTApplogBridge");
            Method init = ttApplogBridgeClass.getMethod("init");
            init.invoke(null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    IRequestPermissions requestPermissions = RequestPermissions.getInstance();
    IRequestPermissionsResult requestPermissionsResult = RequestPermissionsResult.getInstance();

    public boolean hasGetPermission(String permission){
        return CheckPermission.checkPermission(getApplicationContext(), permission);
    }
    /**
     * permission is a comma-separated list; split does not trim, so "a, b" yields " b" with a
     * leading space. A null or empty list returns false without changing requestTimeMillis.
     */
    public boolean requestGetPermission(String permission,int requestCode) {
        if(permission == null || permission.equals("")){
            return false;
        }
        // Set before the request so that elapsed time for a later denial is measured from this
        // point.
        requestTimeMillis = System.currentTimeMillis();
        String[] permissions = permission.split(",");

        return requestPermissions.requestPermissions(this,
                permissions,
                requestCode);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The callback carries ret 0 when doRequestPermissionsResult returns true and -1
        // otherwise, and echoes the code, e.g. {"requestCode":99,"ret":-1}.
        if (requestPermissionsResult.doRequestPermissionsResult(
                this, permissions,
                grantResults)) {
            SendMessageToUnity("android_permission_request_calllback","{\"requestCode\":"+requestCode+",\"ret\":0"+"}");
        } else {
            SendMessageToUnity("android_permission_request_calllback","{\"requestCode\":"+requestCode+",\"ret\":-1"+"}");
            if(s_IgnoreNoRemind){
                // Only a denial that arrives within 1000 ms of requestTimeMillis opens the
                // settings prompt; a slower denial just sends ret -1.
                if((System.currentTimeMillis()-requestTimeMillis) <= 1000) {
                    openSettingActivity(this, "需要权限，请去设置界面设置");
                }
            }
        }
    }

    public void setNoRemind(boolean noRemind){
        s_IgnoreNoRemind = noRemind;
    }
    public void quitGame() {
        finish();
    }
    /**
     * The integer result from the update query is forwarded as the payload; if queryUpdate throws,
     * the exception is printed and no callback is sent.
     */
    public void LebianQueryUpdate(){
        try {
            LebianSdk.queryUpdate(this, new IQueryUpdateCallback() {
                @Override
                public void onUpdateResult(int result) {
                    SendMessageToUnity("lebian_queryupdate_callback",""+result);
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * sContent is inserted without quotes, so callers must pass text that is already a valid JSON
     * value (a number, boolean or object). Any reflection or invocation failure is printed and the
     * message is dropped.
     */
    private void SendMessageToUnity(String sCallbackName,String sContent){
        String sValue = "{\"callbackName\":\"%s\", \"what\":%s}";
        sValue = String.format(sValue,sCallbackName,sContent);
        try {
            Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method playerClassMethod = playerClass.getMethod("UnitySendMessage", new Class[] {
                    String.class, String.class, String.class
            });
            playerClassMethod.invoke(null, new Object[] {
                    "PT_ThirdNoticer","ThirdListener",sValue
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 99 marks this start-up batch in the echoed callback.
     */
    private boolean requestDefaultPermission (){
        String needPermissions =
                "android.permission.READ_PHONE_STATE"+","+
                        "android.permission.WRITE_EXTERNAL_STORAGE"+","+
                        "android.permission.READ_EXTERNAL_STORAGE";

        return requestGetPermission(needPermissions,99);
    }
    /**
     * OK starts the app-details settings screen for this package through a package: URI; Cancel
     * only dismisses the dialog.
     */
    private void openSettingActivity(final Activity activity, String message) {
        showMessageOKCancel(activity, message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Log.d("HGameActivity","getPackageName(): "+activity.getPackageName());
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                });
    }

    private void showMessageOKCancel(Activity activity, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}

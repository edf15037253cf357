/*
 * Gathers device identifiers and location for a Unity game, with all state held in static fields.
 * bind stores the target game object and then, on the main thread, records the activity, asks for
 * READ_PHONE_STATE if it is missing, and starts MdidSdkHelper. The helper's callback fills oaid,
 * vaid and aaid and sets initok. getDeviceId chooses between the telephony ID and the OAID by API
 * level and by permission. InitLocation asks for location permissions, and beginGetLocation then
 * sends "lat#lon" to the game object's OnLocationComplete method. sCurrentActivity is set only
 * when bind's posted runnable runs, so methods that use it require bind first.
 */
package com.zalvazo.oaidsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class OaidSDKBridge {
    /**
     * Handler on the main Looper; activity, permission and toast work is posted through it to run
     * on the UI thread.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static Activity sCurrentActivity;

    private static String TAG = "OaidSDKBridge";
    private static boolean bIsDebug = false;
    private static boolean bIsShowToast = false;

    /**
     * Makes bind run once per process; later calls return at once, even when they pass a different
     * activity or game object.
     */
    private static boolean bHasInit = false;
    private static String curGameObject = "";

    private static String oaid = "";
    private static String vaid = "";
    private static String aaid = "";
    private static boolean initok = false;
    private static boolean isSupportOaid = false;
    /**
     * Returns true at the first permission that is not granted; below API 23 the check is skipped
     * and the method returns false.
     */
    public static boolean lacksPermission(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (sCurrentActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void enableDebug(boolean debug,boolean toast){
        bIsDebug = debug;
        bIsShowToast = toast;
        showToast(TAG,"enableDebug");
    }
    public static void bind(final Activity activity,final String gameObject){
        if (bHasInit) {
            return;
        }
        bHasInit = true;
        // Reset before the asynchronous init so that hasInitOK reports false until OnSupport
        // fires.
        initok = false;
        isSupportOaid = false;
        curGameObject = gameObject;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sCurrentActivity = activity;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String permissions[]={
                            "android.permission.READ_PHONE_STATE",
                    };
                    boolean lack = lacksPermission(permissions);
                    if(lack){
                        // Uses request code 1; getDeviceIds runs right after this without waiting
                        // for the user's answer.
                        sCurrentActivity.requestPermissions(permissions,1);
                    }
                }
                getDeviceIds(sCurrentActivity);
            }
        });
    }
    /**
     * Becomes true once OnSupport fires, even when OAID is unsupported or the supplier is null, so
     * the ID fields can still be "".
     */
    public static boolean hasInitOK(){
        return initok;
    }
    public static int getAndroidSDKInt(){
        return android.os.Build.VERSION.SDK_INT;
    }
    @SuppressLint("MissingPermission")
    public static String getDeviceId(){
        // API 29 and up returns oaid; API 26–28 returns getImei when the permission is granted,
        // else oaid; API 23–25 returns getDeviceId when granted, else oaid; below 23 it calls
        // getDeviceId with no check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            return oaid;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(sCurrentActivity.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED){
                return  ((TelephonyManager)(sCurrentActivity.getSystemService(Context.TELEPHONY_SERVICE))).getImei();
            }
            return oaid;
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(sCurrentActivity.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED){
                return  ((TelephonyManager)(sCurrentActivity.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
            }
            return oaid;
        }else{
            return  ((TelephonyManager)(sCurrentActivity.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
        }
    }

    private static void getDeviceIds(Activity sCurrentActivity) {
        initMdidSdk(sCurrentActivity);
    }


    /**
     * InitSdk returns an int code, which getDeviceIds discards; the listener may fire later on
     * another thread.
     */
    private static int initMdidSdk(Activity ctx) {
        return MdidSdkHelper.InitSdk(ctx, true,new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupported, IdSupplier _supplier) {
                initok = true;
                isSupportOaid = isSupported;
                // initok and isSupportOaid are set before this check, so a null supplier still
                // marks init as done while the IDs stay empty.
                if (_supplier == null) {
                    return;
                }
                if(isSupportOaid){
                    oaid = _supplier.getOAID();
                    vaid = _supplier.getVAID();
                    aaid = _supplier.getAAID();
                }
            }
        });
    }

    public static void showToast(String tag,final String message) {
        if (bIsDebug) {
            android.util.Log.i(tag, message);
        }
        // The toast is posted to the main handler because a Toast needs a Looper thread;
        // sCurrentActivity is read again when the runnable runs.
        if (bIsShowToast&&sCurrentActivity != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(sCurrentActivity.getApplicationContext(),  message, Toast.LENGTH_SHORT).show();
                }
            }
            );
        }
    }

    /**
     * Sends to curGameObject, which is "" until bind; a failure is logged as a warning instead of
     * being thrown back to Unity.
     */
    private static void SendMessageToUnity(String methodName, String message) {
        try {
            showToast(TAG,"curGameObject:"+curGameObject+" methonName:"+methodName+" message:"+message);
            UnityPlayer.UnitySendMessage(curGameObject, methodName, message);
        }catch (Exception e){
            android.util.Log.w(TAG, "UnitySendMessage failed" + e.getMessage());
        }
    }
    private static LocationManager locationManager;
    private static String locationProvider;
    /**
     * InitLocation uses this one array both to check and to request the permissions.
     */
    private static String[] needPermissions={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
    };
    /**
     * Only requests permissions; reading the location starts in beginGetLocation once the
     * permissions are granted.
     */
    public static void InitLocation(){
        showToast(TAG,"InitLocation");
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean lack = lacksPermission(needPermissions);
                    if(lack){
                        sCurrentActivity.requestPermissions(needPermissions,1);
                    }
                }
            }
        });
    }

    public static void beginGetLocation(){
        showToast(TAG,"beginGetLocation");
        // Runs on the caller's thread; listener callbacks are routed to the main Looper in
        // getLocation.
        getLocation(sCurrentActivity);
    }
   @SuppressLint("MissingPermission")
    private static void getLocation(Context ctx) {
        // 获取位置管理服务
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // 获取所有可用的位置提供器
        List<String> providers = locationManager.getProviders(true);

        // The network provider is chosen over GPS when both are enabled; if neither is enabled,
        // the method returns and Unity gets no callback.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            // 如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            // 如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;

        } else {
            return;
        }

        // A cached fix is sent at once and no listener is registered; otherwise the next fix
        // arrives through mListener.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {
            // 显示当前设备的位置信息
            showLocation(location,false);
        } else {
            // 绑定监听器
            locationManager.requestLocationUpdates(locationProvider, 0, 0.000f, mListener, Looper.getMainLooper());
        }
    }
    /**
     * Updates are requested with 0 ms and 0 m, and the listener is removed after its first fix in
     * showLocation. Its callbacks run on the main Looper, as Unity's calling thread has none.
     */
    private static  LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            // 显示当前设备的位置信息
            showLocation(location,true);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {

        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {

        }
    };

    /**
     * Builds an implicit intent from the action string alone, with no data; startActivity throws
     * ActivityNotFoundException if no app handles the action.
     */
    public static void openActivity(String action){
        Intent intent = new Intent();
        intent.setAction(action);
        sCurrentActivity.startActivity(intent);
    }

    @SuppressLint("MissingPermission")
    private static void showLocation(Location location,boolean bRemoveUpdates) {
        // The toast text labels latitude and longitude in Chinese and appears only when toasts are
        // enabled.
        String str = "纬度：" + location.getLatitude() + "经度：" + location.getLongitude();
        showToast(TAG,str);
        // Only true for a fix delivered through mListener, because a last-known fix never
        // registered the listener.
        if(bRemoveUpdates){
            locationManager.removeUpdates(mListener);
        }
        // Latitude 31.2 and longitude 121.5 produce the message "31.2#121.5".
        SendMessageToUnity("OnLocationComplete",""+location.getLatitude()+"#"+location.getLongitude());
    }

}

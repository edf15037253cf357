/*
 * Robolectric tests for the bridge the game calls for device ids, location, debug output and
 * opening activities, with results read back from UnityPlayer's log. The bridge keeps static state
 * across tests, so each test first clears its started flag, bound activity and cached oaid by
 * reflection and turns debug off. Much of the bridge's work is posted to the main looper, so tests
 * idle it before checking.
 */
package com.zalvazo.oaidsdk;

import static com.galbevel.sdk.unity.HGameActivityTest.launch;
import static com.galbevel.sdk.unity.HGameActivityTest.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OaidSDKBridgeTest {
    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private static final String[] LOCATION = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"};

    @Before
    public void resetBridge() {
        // Without this reset an earlier test's bind would leave the SDK marked started and skip
        // the startup under test.
        ReflectionHelpers.setStaticField(OaidSDKBridge.class, "bHasInit", false);
        ReflectionHelpers.setStaticField(OaidSDKBridge.class, "sCurrentActivity", null);
        ReflectionHelpers.setStaticField(OaidSDKBridge.class, "oaid", "");
        OaidSDKBridge.enableDebug(false, false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static Activity bound() {
        // Launching also makes the activity's own startup request, so permission checks below look
        // only at the last request.
        Activity activity = launch();
        OaidSDKBridge.bind(activity, "Game");
        idle();
        return activity;
    }

    @Test
    public void debugLogsAndToastsOnlyWhenOn() {
        // With no activity bound, even the toast flag shows no toast.
        OaidSDKBridge.enableDebug(false, true);
        idle();
        assertNull(ShadowToast.getLatestToast());

        bound();
        OaidSDKBridge.enableDebug(false, false);
        idle();
        assertTrue(ShadowLog.getLogsForTag("OaidSDKBridge").isEmpty());
        assertNull(ShadowToast.getLatestToast());

        // The first flag turns on logging and the second toasting; each shows the name of the call
        // that produced it, here enableDebug.
        OaidSDKBridge.enableDebug(true, true);
        idle();
        assertEquals("enableDebug", ShadowLog.getLogsForTag("OaidSDKBridge").get(0).msg);
        assertEquals("enableDebug", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindAsksForPhoneStateAndStartsTheSdkOnce() {
        Activity activity = launch();
        // bind returns before the SDK starts: the READ_PHONE_STATE request under code 1 and the
        // started flag appear only once the main looper is idled.
        OaidSDKBridge.bind(activity, "Game");
        assertFalse(OaidSDKBridge.hasInitOK());
        idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {PHONE}, request.requestedPermissions);
        assertTrue(OaidSDKBridge.hasInitOK());
        // With no ANDROID_ID and READ_PHONE_STATE not held, the id comes back empty.
        assertEquals("", OaidSDKBridge.getDeviceId());

        // A second bind, even for another game object, does not start the SDK again, so the
        // ANDROID_ID set now is never picked up.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        OaidSDKBridge.bind(activity, "Other");
        idle();
        assertEquals("", OaidSDKBridge.getDeviceId());
    }

    @Test
    public void bindWithPhoneStateHeldGivesTheDeviceOaid() {
        // With READ_PHONE_STATE and storage already held, bind asks for nothing and the OAID
        // helper's ANDROID_ID becomes the device id.
        grant(PHONE, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Activity activity = bound();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("device-1", OaidSDKBridge.getDeviceId());
        assertEquals(Build.VERSION.SDK_INT, OaidSDKBridge.getAndroidSDKInt());
    }

    @Test
    public void getDeviceIdBelow29UsesTelephonyWhenPhoneStateIsHeld() {
        Activity activity = bound();
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setImei("imei-1");
        telephony.setDeviceId("dev-1");
        // SDK_INT is overwritten by reflection to walk the version branches, and restored in
        // finally so later tests see the real level.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Traced: without READ_PHONE_STATE, levels 28 and 24 give an empty id and 22 gives the
            // telephony device id; once it is held, 28 gives the IMEI and 24 the device id.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            assertEquals("", OaidSDKBridge.getDeviceId());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
            assertEquals("", OaidSDKBridge.getDeviceId());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
            assertEquals("dev-1", OaidSDKBridge.getDeviceId());
            grant(PHONE);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            assertEquals("imei-1", OaidSDKBridge.getDeviceId());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
            assertEquals("dev-1", OaidSDKBridge.getDeviceId());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void initLocationAsksOnlyWhenAPermissionIsMissing() {
        // With all three location permissions held, InitLocation asks nothing, so the last request
        // is still bind's READ_PHONE_STATE.
        grant(LOCATION);
        Activity activity = bound();
        OaidSDKBridge.InitLocation();
        idle();
        assertArrayEquals(new String[] {PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Denying just one makes it request all three again, not only the missing one, under code
        // 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION[2]);
        OaidSDKBridge.InitLocation();
        idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void beginGetLocationSendsTheFirstFixToTheGame() throws InterruptedException {
        grant(LOCATION);
        Activity activity = bound();
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        // With both providers off, beginGetLocation sends nothing to the game.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        OaidSDKBridge.beginGetLocation();
        assertEquals("[]", unityMessages("Game").toString());

        // With GPS on the bridge waits for an update; the first fix reaches OnLocationComplete as
        // latitude#longitude, and the listener is then removed.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        OaidSDKBridge.beginGetLocation();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 5, 6));
        idle();
        assertEquals("[Game.OnLocationComplete: 5.0#6.0]", unityMessages("Game").toString());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A last known network fix is sent at once, with no idling, ahead of any update.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1, 2));
        OaidSDKBridge.beginGetLocation();
        assertEquals("Game.OnLocationComplete: 1.0#2.0", unityMessages("Game").get(1));

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Clearing the last known GPS fix and turning the network off makes the call wait for a
        // fresh update.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Called from a plain thread without a Looper, the bridge still gets the fix once the main
        // looper is idled; join makes the registration finish before the fix is simulated.
        Thread gameThread = new Thread(OaidSDKBridge::beginGetLocation);
        gameThread.start();
        gameThread.join();
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 3, 4));
        idle();
        assertEquals("Game.OnLocationComplete: 3.0#4.0", unityMessages("Game").get(2));
    }

    @Test
    public void openActivityStartsTheAction() {
        Activity activity = bound();
        // openActivity starts, from the bound activity, an intent with the given action.
        OaidSDKBridge.openActivity("com.zalvazo.metaad.OPEN");
        assertEquals("com.zalvazo.metaad.OPEN", shadowOf(activity).getNextStartedActivity().getAction());
    }
}

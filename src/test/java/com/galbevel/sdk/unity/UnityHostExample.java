/*
 * A single Robolectric run that acts as the game: it launches the activity, binds the OAID bridge,
 * reads the device id, fetches one location, queries updates and quits, printing what it gets. It
 * asserts nothing; what the game would receive appears only in the log.
 */
package com.galbevel.sdk.unity;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.zalvazo.oaidsdk.OaidSDKBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example start, left out of the default test run: Android launches the app from its launcher
 * intent, then this plays the game scripts' part. The game's messages show on stdout with
 * mvn test -Dtest=UnityHostExample -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGameScripts() {
        // Setting ANDROID_ID before bind gives the OAID helper an id to report.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device");
        HGameActivity activity = HGameActivityTest.launch();

        OaidSDKBridge.enableDebug(true, false);
        OaidSDKBridge.bind(activity, "GameRoot");
        // bind does its work on the main looper, so it is idled before the id is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getDeviceId: " + OaidSDKBridge.getDeviceId());

        String[] location = {"android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        OaidSDKBridge.beginGetLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        // The simulated fix is delivered through the main looper; idling it sends 31.2#121.5 to
        // GameRoot's OnLocationComplete.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        activity.LebianQueryUpdate();
        activity.quitGame();
        System.out.println("quitGame: finishing " + activity.isFinishing());
    }
}

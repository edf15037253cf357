/*
 * Robolectric tests that start the game activity from the app's launcher intent and check what it
 * asks Android for and what it tells the game. What the game receives is read back from the log
 * that UnityPlayer.UnitySendMessage writes, so most checks compare the last PT_ThirdNoticer
 * message with the text game() builds. Grants on the shadow application take effect at once and
 * hold for the rest of a test, so the order of grants and calls decides each outcome.
 */
package com.galbevel.sdk.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HGameActivityTest {
    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * The startup permissions in the order the activity is expected to request them, under code
     * 99.
     */
    private static final String[] STARTUP = {PHONE,
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /** Starts the app as Android does, from its launcher intent. */
    public static HGameActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            // The class comes from the launcher intent, not from HGameActivity itself, so the cast
            // fails if the manifest launches another activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start and resume, so the startup request and its game message
            // have already happened when this returns.
            return (HGameActivity) Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** What the game object received, as the Unity stand-in logs it. */
    public static List<String> unityMessages(String gameObject) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // The dot that UnitySendMessage puts after the object name keeps "Game" from matching
            // "GameRoot" messages.
            if (item.msg.startsWith(gameObject + ".")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private static String lastUnityMessage() {
        List<String> messages = unityMessages("PT_ThirdNoticer");
        return messages.get(messages.size() - 1);
    }

    private static String game(String callback, String what) {
        // The what value goes in raw, so it may be a boolean, number or JSON object: game("x",
        // "2") gives PT_ThirdNoticer.ThirdListener: {"callbackName":"x", "what":2}.
        return "PT_ThirdNoticer.ThirdListener: {\"callbackName\":\"" + callback + "\", \"what\":" + what + "}";
    }

    @Test
    public void startAsksForStartupPermissionsAndTellsTheGame() {
        HGameActivity activity = launch();
        assertEquals("com.zalvazo.metaad", activity.getPackageName());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Nothing is granted yet, so all three startup permissions are requested together and the
        // game hears false.
        assertEquals(99, request.requestCode);
        assertArrayEquals(STARTUP, request.requestedPermissions);
        assertEquals(game("android_request_permission_result", "false"), lastUnityMessage());
    }

    @Test
    public void startWithAllGrantedAsksNothing() {
        // Granting before launch means the startup check finds nothing missing, so no request is
        // recorded and the game hears true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STARTUP);
        HGameActivity activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(game("android_request_permission_result", "true"), lastUnityMessage());
    }

    @Test
    public void hasGetPermissionTellsWhetherGranted() {
        HGameActivity activity = launch();
        assertFalse(activity.hasGetPermission(CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertTrue(activity.hasGetPermission(CAMERA));
    }

    @Test
    public void requestGetPermissionAsksOnlyForWhatIsMissing() {
        HGameActivity activity = launch();
        // Once PHONE is granted only CAMERA is missing, so from the comma-separated list just
        // CAMERA is expected to be requested, under the caller's code 7.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        assertFalse(activity.requestGetPermission(PHONE + "," + CAMERA, 7));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertTrue(activity.requestGetPermission(PHONE + "," + CAMERA, 8));
        // Null or empty lists return false without asking; the last code staying 7 shows that
        // neither these nor the fully granted call with code 8 made a request.
        assertFalse(activity.requestGetPermission(null, 9));
        assertFalse(activity.requestGetPermission("", 9));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionAnswerReachesTheGame() {
        HGameActivity activity = launch();
        activity.setNoRemind(false);
        // ret is 0 when every result is granted (0), and -1 when any is denied, as in {0, -1, 0},
        // or when the results are empty, as for a cancelled request.
        activity.onRequestPermissionsResult(99, STARTUP, new int[] {0, 0, 0});
        assertEquals(game("android_permission_request_calllback", "{\"requestCode\":99,\"ret\":0}"), lastUnityMessage());
        activity.onRequestPermissionsResult(99, STARTUP, new int[] {0, -1, 0});
        assertEquals(game("android_permission_request_calllback", "{\"requestCode\":99,\"ret\":-1}"), lastUnityMessage());
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(game("android_permission_request_calllback", "{\"requestCode\":1,\"ret\":-1}"), lastUnityMessage());
    }

    @Test
    public void fastDenialWithNoRemindOpensSettings() {
        HGameActivity activity = launch();
        activity.setNoRemind(false);
        // With noRemind off, even an immediate denial brings no dialog.
        activity.requestGetPermission(CAMERA, 5);
        activity.onRequestPermissionsResult(5, new String[] {CAMERA}, new int[] {-1});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity.setNoRemind(true);
        // Moving the recorded request time two seconds back makes the answer count as slow, which
        // with noRemind on still brings no dialog.
        ReflectionHelpers.setField(activity, "requestTimeMillis", System.currentTimeMillis() - 2000);
        activity.onRequestPermissionsResult(5, new String[] {CAMERA}, new int[] {-1});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A fresh request resets that time, so an immediate denial with noRemind on is expected to
        // open the dialog that leads to settings.
        activity.requestGetPermission(CAMERA, 5);
        activity.onRequestPermissionsResult(5, new String[] {CAMERA}, new int[] {-1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要权限，请去设置界面设置", shadowOf(dialog).getMessage().toString());
        // The dialog delivers the click through the main looper, so it is idled before the started
        // settings intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.zalvazo.metaad", settings.getDataString());
    }

    @Test
    public void lebianQueryUpdateForwardsTheResultCode() {
        HGameActivity activity = launch();
        // LebianSdk reads its result code from this property; clearing it in finally keeps other
        // tests at the default 0.
        System.setProperty("lebian.update.result", "2");
        try {
            activity.LebianQueryUpdate();
        } finally {
            System.clearProperty("lebian.update.result");
        }
        // The result code reaches the game as a bare number in what.
        assertEquals(game("lebian_queryupdate_callback", "2"), lastUnityMessage());
    }

    @Test
    public void quitGameClosesTheGame() {
        HGameActivity activity = launch();
        // quitGame is expected to call finish(), which isFinishing reports.
        activity.quitGame();
        assertTrue(activity.isFinishing());
    }
}

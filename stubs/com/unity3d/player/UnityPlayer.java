package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player (the engine is not rebuilt here): each message sent to the game is
 * logged under the tag "Unity", so a run shows what the game receives.
 */
public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs; Unity's own call runs methodName on the named GameObject.
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}

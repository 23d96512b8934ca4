package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player class, which Unity's build brings: it logs each message to the
 * game under the tag "Unity" as gameObject.methodName(message).
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs, where Unity calls the game's method.
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}

// Stand-in for the Unity engine's player, which the game supplies at run time: it keeps the
// activity the player was created for and hands script messages on to Android's log (tag "Unity").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public void quit() {
    }

    /**
     * Only writes a log line, unlike Unity, which calls the named method on the named game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}

// A plain stand-in for Unity's com.unity3d.player.UnityPlayer: the engine is the game's host and is
// not rebuilt here. It holds only the two members that the plugin calls, and is left out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    /** The game's activity, which the game sets. */
    public static Activity currentActivity;

    /** Where Unity would hand the message to a game object, this logs it as one line. */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + " " + methodName + " " + message);
    }
}

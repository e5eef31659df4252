// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): not the engine, only the
// view that stands for the game's surface and the message channel from Java to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends View {

    /** The activity the game runs in, set by UnityPlayerNativeActivity.onCreate. */
    public static Activity currentActivity;

    /** Every message sent to the game, as "object.method(parameter)", oldest first. */
    public static final List<String> messages = new ArrayList<String>();

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Hands a message to a game object's script; here it is kept for whoever plays the game. */
    public static void UnitySendMessage(String object, String method, String parameter) {
        synchronized (messages) {
            messages.add(object + "." + method + "(" + parameter + ")");
        }
    }
}

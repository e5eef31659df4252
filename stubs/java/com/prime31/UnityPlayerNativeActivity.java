// Stand-in for the Unity plug-in base activity (com.prime31.UnityPlayerNativeActivity): it makes the
// player view, shows it and makes itself UnityPlayer.currentActivity, as the engine's activity does.
package com.prime31;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        UnityPlayer.currentActivity = this;
    }
}

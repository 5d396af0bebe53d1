// Stand-in for the Unity engine's activity, which the game supplies at run time: it creates the
// player for itself.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only creates the player, while Unity's activity also sets the player as its content
        // view.
        mUnityPlayer = new UnityPlayer(this);
    }
}

package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's player activity, which Unity's build brings: like the player, it sets
 * UnityPlayer.currentActivity when it starts.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity also builds the player.
        UnityPlayer.currentActivity = this;
    }
}

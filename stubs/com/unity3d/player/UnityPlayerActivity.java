/*
 * Stand-in for the Unity engine's activity (not rebuilt here): it renders no game, it only makes
 * itself the UnityPlayer's current activity, as the engine does when the activity is created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}

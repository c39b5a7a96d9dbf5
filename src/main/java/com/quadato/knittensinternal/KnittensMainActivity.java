/*
 * Unity's game activity, extended to start bfglib in onCreate and to track whether the game is in
 * the foreground. It also forwards permission and activity results to the handlers that the
 * plug-in assigns.
 */
package com.quadato.knittensinternal;

import android.content.Intent;
import android.os.Bundle;

import com.telvator.bfglib.bfgManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. It starts bfglib and hands the permission and activity results on to the
 * plug-in's handlers.
 */
public class KnittensMainActivity extends UnityPlayerActivity
{
    /**
     * True while the activity is resumed; local notifications are posted only while it is false.
     */
    public static boolean isForeground = false;

    /**
     * Set in onCreate, so currentInstance() returns null until the activity is first created, and
     * the latest created instance after that.
     */
    private static KnittensMainActivity instance;

    public KnittensPermissionsHandler permisssionsHandler;
    public KnittensSharingResponceHandler sharingResponceHandler;

    public static KnittensMainActivity currentInstance()
    {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        // bfglib starts after super.onCreate, with this activity recorded as the one it was
        // started with.
        bfgManager.initializeWithActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause()
    {
        isForeground = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The handler is null until the plug-in assigns it; results that arrive before then reach
        // only the superclass.
        if (permisssionsHandler != null)
        {
            permisssionsHandler.Handle(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Once the handler is set, every activity result goes to it, whatever its request code.
        if (sharingResponceHandler != null)
        {
            sharingResponceHandler.Handle(requestCode, resultCode, data);
        }
    }
}

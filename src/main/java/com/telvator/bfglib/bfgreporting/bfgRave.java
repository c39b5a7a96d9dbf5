package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;

import java.util.ArrayList;

/**
 * bfglib's side of Rave: it starts Rave, caches the user's Rave id once Rave is ready and tells
 * whoever listens for that moment.
 */
public class bfgRave
{
    public static final String NOTIFICATION_RAVE_ID_CHANGED = "RaveIdChanged";

    public interface RaveReadyListener
    {
        void onComplete(String raveId);
    }

    private static final bfgRave sInstance = new bfgRave();

    private final ArrayList<RaveReadyListener> mReadyListeners = new ArrayList<>();
    private String mReadyRaveId = null;

    public static bfgRave sharedInstance()
    {
        return sInstance;
    }

    /**
     * Starts Rave; its ready callback comes later on the main thread.
     */
    public static void initialize()
    {
        MidaLor.initialize(bfgManager.getBaseContext(), new Runnable()
        {
            @Override
            public void run()
            {
                sInstance.onRaveReady(MidaLor.usersManager.getCurrent());
            }
        });
    }

    /**
     * The listener is called when Rave is ready, or at once if it is already.
     */
    public void listenForRaveReady(@NonNull RaveReadyListener listener)
    {
        String readyRaveId;
        synchronized (this)
        {
            readyRaveId = mReadyRaveId;
            if (readyRaveId == null)
            {
                mReadyListeners.add(listener);
            }
        }
        if (readyRaveId != null)
        {
            listener.onComplete(readyRaveId);
        }
    }

    private void onRaveReady(@NonNull RaveUser user)
    {
        CachedRaveIds.getInstance().setNewRaveId(user);
        ArrayList<RaveReadyListener> listeners;
        synchronized (this)
        {
            mReadyRaveId = user.getRaveId();
            listeners = new ArrayList<>(mReadyListeners);
            mReadyListeners.clear();
        }
        NSNotificationCenter.PostNotification(NOTIFICATION_RAVE_ID_CHANGED, null);
        for (RaveReadyListener listener : listeners)
        {
            listener.onComplete(mReadyRaveId);
        }
    }
}

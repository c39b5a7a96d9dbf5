package com.telvator.bfglib.deeplinking;

import android.support.annotation.NonNull;

import com.telvator.bfglib.NSNotificationCenter;

/**
 * Hands deep links on to the game, as a notification carrying the holder.
 */
public class bfgDeepLinkTracker
{
    public static final String NOTIFICATION_DEEP_LINK_RECEIVED = "BFG_NOTIFICATION_DEEP_LINK_RECEIVED";

    private static final bfgDeepLinkTracker sInstance = new bfgDeepLinkTracker();

    public static bfgDeepLinkTracker getInstance()
    {
        return sInstance;
    }

    public void handleDeepLinkReceived(@NonNull bfgDeepLinkHolder holder)
    {
        NSNotificationCenter.PostNotification(NOTIFICATION_DEEP_LINK_RECEIVED, holder);
    }
}

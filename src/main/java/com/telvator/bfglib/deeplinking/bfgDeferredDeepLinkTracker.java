/*
 * One shared tracker turns each deferred deep link holder into a notification under
 * NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED, posted through NSNotificationCenter with the holder as
 * its object.
 */
package com.telvator.bfglib.deeplinking;

import android.support.annotation.NonNull;

import com.telvator.bfglib.NSNotificationCenter;

/**
 * Hands deferred deep links on to the game, as a notification carrying the holder.
 */
public class bfgDeferredDeepLinkTracker
{
    public static final String NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED = "BFG_NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED";

    private static final bfgDeferredDeepLinkTracker sInstance = new bfgDeferredDeepLinkTracker();

    public static bfgDeferredDeepLinkTracker getInstance()
    {
        return sInstance;
    }

    /**
     * The holder goes out unchanged, so observers themselves must handle a null deepLink or a set
     * error.
     */
    public void handleDeferredDeepLinkReceived(@NonNull bfgDeferredDeepLinkHolder holder)
    {
        NSNotificationCenter.PostNotification(NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED, holder);
    }
}

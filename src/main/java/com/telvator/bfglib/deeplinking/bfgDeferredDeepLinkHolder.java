package com.telvator.bfglib.deeplinking;

/**
 * A deep link that was waiting for the app's first start, as handed to the game; deepLink is null
 * when there was none.
 */
public class bfgDeferredDeepLinkHolder
{
    public final String deepLink;
    public final String error;
    public final int source;
    public final long delayMs;

    public bfgDeferredDeepLinkHolder(String deepLink, String error, int source, long delayMs)
    {
        this.deepLink = deepLink;
        this.error = error;
        this.source = source;
        this.delayMs = delayMs;
    }
}

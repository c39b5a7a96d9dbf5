package com.telvator.bfglib.deeplinking;

import java.util.Map;

/**
 * A deep link that opened the app, as handed to the game; deepLink is null when there was none.
 */
public class bfgDeepLinkHolder
{
    public final String deepLink;
    public final Map<String, String> conversionData;
    public final String error;
    public final int source;

    public bfgDeepLinkHolder(String deepLink, Map<String, String> conversionData, String error, int source)
    {
        this.deepLink = deepLink;
        this.conversionData = conversionData;
        this.error = error;
        this.source = source;
    }
}

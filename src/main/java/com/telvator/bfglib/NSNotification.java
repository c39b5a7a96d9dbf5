package com.telvator.bfglib;

/**
 * A named notice, with an optional object, posted through {@link NSNotificationCenter}.
 */
public class NSNotification
{
    private final String mName;
    private final Object mObject;

    public NSNotification(String name, Object object)
    {
        mName = name;
        mObject = object;
    }

    public String getName()
    {
        return mName;
    }

    public Object getObject()
    {
        return mObject;
    }
}

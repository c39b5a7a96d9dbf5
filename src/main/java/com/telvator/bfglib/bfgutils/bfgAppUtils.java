package com.telvator.bfglib.bfgutils;

import com.telvator.bfglib.bfgSettings;

public class bfgAppUtils
{
    private static final String FIRST_LAUNCH_SETTING = "first_launch";

    private static boolean sIsFirstLaunchSession = false;

    /**
     * Called by bfglib's start once the settings are loaded: the first launch is the one that
     * finds no "first_launch" setting, which it then sets for every later run.
     */
    public static void markLaunch()
    {
        sIsFirstLaunchSession = bfgSettings.get(FIRST_LAUNCH_SETTING) == null;
        if (sIsFirstLaunchSession)
        {
            bfgSettings.set(FIRST_LAUNCH_SETTING, System.currentTimeMillis());
        }
    }

    public static boolean isFirstLaunchSession()
    {
        return sIsFirstLaunchSession;
    }
}

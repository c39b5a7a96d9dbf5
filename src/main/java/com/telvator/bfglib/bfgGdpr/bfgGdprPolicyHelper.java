/*
 * Keeps each policy answer as a boolean under the control's name in private shared preferences,
 * opened through bfgManager's context.
 */
package com.telvator.bfglib.bfgGdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgManager;

/**
 * The user's answers to the policy controls, kept across runs.
 */
public class bfgGdprPolicyHelper
{
    private static final String PREF_NAME = "bfgGdprPolicies";

    public static boolean didAcceptPolicyControl(@NonNull String control)
    {
        // Before bfgManager has a context, this returns false instead of opening the preferences.
        // An unanswered control also reads as false.
        return bfgManager.getBaseContext() != null && preferences().getBoolean(control, false);
    }

    static boolean isAnswered(@NonNull String control)
    {
        // contains tells an unanswered control from a declined one, though both read as false.
        return preferences().contains(control);
    }

    static void setAnswer(@NonNull String control, boolean accepted)
    {
        // commit writes synchronously, so the answer is stored by the time this returns.
        preferences().edit().putBoolean(control, accepted).commit();
    }

    private static SharedPreferences preferences()
    {
        return bfgManager.getBaseContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}

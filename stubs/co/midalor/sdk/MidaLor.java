/*
 * Stand-in for the Rave sign-in service (not rebuilt here). Once started it has a guest
 * (ANONYMOUS) user whose 32-hex-digit id it keeps across runs; nobody signs in, so it is never
 * authenticated.
 */
package co.midalor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.core.RaveUser;

import java.util.UUID;

public class MidaLor
{
    public static class UsersManager
    {
        private volatile RaveUser mCurrent;

        public RaveUser getCurrent()
        {
            return mCurrent;
        }
    }

    private static final String PREF_NAME = "MidaLor";
    private static final String GUEST_ID_KEY = "GuestRaveId";

    public static final UsersManager usersManager = new UsersManager();

    private static volatile boolean sIsInitialized = false;

    /**
     * Starts the service; onReady runs later on the main thread.
     */
    public static void initialize(Context context, Runnable onReady)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String raveId = prefs.getString(GUEST_ID_KEY, null);
        if (raveId == null)
        {
            raveId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(GUEST_ID_KEY, raveId).commit();
        }
        usersManager.mCurrent = new RaveUser(raveId, RaveUser.RaveUserState.ANONYMOUS);
        sIsInitialized = true;
        new Handler(Looper.getMainLooper()).post(onReady);
    }

    public static boolean isInitialized()
    {
        return sIsInitialized;
    }

    public static boolean isAuthenticated()
    {
        return false;
    }
}

package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

public class bfgRaveInternal
{
    private static final String NO_RAVE_ID = "00000000000000000000000000000000";

    private static final bfgRaveInternal sInstance = new bfgRaveInternal();

    public static bfgRaveInternal sharedInstance()
    {
        return sInstance;
    }

    /**
     * @return the current Rave id, or 32 zeros while there is none
     */
    @NonNull
    public String nonNullRaveId()
    {
        String raveId = CachedRaveIds.getInstance().getCurrentRaveId();
        return (raveId == null) ? NO_RAVE_ID : raveId;
    }

    /**
     * @return the id that SUSI knows the user by: the current Rave user's id, or null while Rave
     * has no user
     */
    @Nullable
    public String hmid()
    {
        RaveUser user = MidaLor.usersManager.getCurrent();
        return (user == null) ? null : user.getRaveId();
    }
}

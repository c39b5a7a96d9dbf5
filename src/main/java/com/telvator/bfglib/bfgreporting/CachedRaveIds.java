package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Contains Rave IDs cached from disk.
 */
public class CachedRaveIds
{
    private static final String TAG = CachedRaveIds.class.getSimpleName();

    private static final String PREF_NAME = "CachedRaveIds";

    private static final String CURRENT_RAVE_ID_KEY = "CurrentRaveId";
    private static final String CURRENT_AUTHENTICATION_KEY = "CurrentAuthentication";
    private static final String PRIOR_RAVE_ID_KEY = "PriorRaveId";
    private static final String PRIOR_AUTHENTICATION_KEY = "PriorAuthentication";

    /**
     * These ints are stored on disk, so their values must stay stable across releases.
     */
    private static final int AUTHENTICATION_GUEST = 0;
    private static final int AUTHENTICATION_PERSONALIZED = 1;
    private static final int AUTHENTICATION_AUTHENTICATED = 2;

    /**
     * Created eagerly when the class loads, so the constructor reads prefs and may call into Rave
     * at that point.
     */
    private static final CachedRaveIds sSharedInstance = new CachedRaveIds();

    private String mCurrentRaveId;
    private int mCurrentAuthentication;

    private String mPriorRaveId;
    private int mPriorAuthentication;

    private CachedRaveIds()
    {
        //
        // Load values from the cache on disk. This will be "nil" on a first run, or values from the previous run.
        //
        if (bfgManager.getBaseContext() != null)
        {
            SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            mCurrentRaveId = prefs.getString(CURRENT_RAVE_ID_KEY, null);
            // Missing keys default to guest, so a first run reports a guest with no ids.
            mCurrentAuthentication = prefs.getInt(CURRENT_AUTHENTICATION_KEY, AUTHENTICATION_GUEST);
            mPriorRaveId = prefs.getString(PRIOR_RAVE_ID_KEY, null);
            mPriorAuthentication = prefs.getInt(PRIOR_AUTHENTICATION_KEY, AUTHENTICATION_GUEST);
        }
        else
        {
            bfgLog.e(TAG, "No context defined for bfgManager. Can't load cached Rave IDs");
        }

        //
        // Check whether Rave ID is nil at app start, and re-save the Rave
        // ID to disk if we have one.
        //
        getMissingRaveId();
    }

    @NonNull
    public static CachedRaveIds getInstance() { return sSharedInstance; }

    /**
     * The Rave ID prior to the current one. nil if no prior Rave ID exists.
     * @return RaveId string or null for no prior Rave ID
     */
    @Nullable
    public String getPriorRaveId()
    {
        return mPriorRaveId;
    }

    /***
     * The most recently retrieved Rave ID. nil if no current Rave ID exists.
     * @return RaveId string or null for no current Rave ID
     */
    @Nullable
    public String getCurrentRaveId()
    {
        //
        // Make sure the current Rave ID is always up to date each time you view it.
        //
        getMissingRaveId();

        return mCurrentRaveId;
    }

    /**
     * returns true if the current user is anonymous
     * @return true if the current user is anonymous
     */
    public boolean isCurrentGuest()
    {
        //
        // Make sure the current Rave ID is always up to date each time you view it.
        //
        getMissingRaveId();

        // Also true when the cache was never loaded, since the int fields default to 0.
        return (mCurrentAuthentication == AUTHENTICATION_GUEST);
    }

    /**
     * returns true if the current user is personalized
     * @return true if the current user is personalized
     */
    public boolean isCurrentPersonalized()
    {
        //
        // Make sure the current Rave ID is always up to date each time you view it.
        //
        getMissingRaveId();

        return (mCurrentAuthentication == AUTHENTICATION_PERSONALIZED);
    }

    /**
     * returns true if the current user is authenticated
     * @return true if the current user is authenticated
     */
    public boolean isCurrentAuthenticated()
    {
        //
        // Make sure the current Rave ID is always up to date each time you view it.
        //
        getMissingRaveId();

        //
        // Prefer Rave's live authentication state when Rave is initialized; otherwise use the cached value.
        //
        return MidaLor.isInitialized() ? MidaLor.isAuthenticated() : mCurrentAuthentication == AUTHENTICATION_AUTHENTICATED;
    }

    /**
     * True if the last Rave ID used by the user was an anonymous ID.
     * @return true if the last Rave ID used by the user was an anonymous ID
     */
    public boolean isPriorGuest()
    {
        //
        // Make sure the current Rave ID is always up to date each time you view it.
        //
        getMissingRaveId();

        return (mPriorAuthentication == AUTHENTICATION_GUEST);
    }

    /**
     * Call this when getting data back from MidaLor
     * @param newRaveUser The current Rave User
     */
    public void setNewRaveId(@NonNull RaveUser newRaveUser)
    {
        if (bfgAssert.isNotNull(newRaveUser, "user param cannot be null in setNewRaveId"))
        {
            String newRaveId = newRaveUser.getRaveId();

            // The comparison ignores case, so ids differing only by case do not rotate prior
            // values or save.
            if ((mCurrentRaveId == null) || !mCurrentRaveId.equalsIgnoreCase(newRaveId))
            {
                //
                // Move the current Rave ID and authentication to be the prior values.
                //
                mPriorRaveId = mCurrentRaveId;
                mPriorAuthentication = mCurrentAuthentication;

                //
                // Set the new Rave ID and authentication.
                //
                mCurrentRaveId = newRaveId;
                RaveUser.RaveUserState newUserState = newRaveUser.getAccountState();
                // Any account state not matched below leaves the user counted as a guest.
                mCurrentAuthentication = AUTHENTICATION_GUEST;
                //noinspection StatementWithEmptyBody
                if (newUserState == RaveUser.RaveUserState.ANONYMOUS)
                {
                    mCurrentAuthentication = AUTHENTICATION_GUEST;
                }
                else if (newUserState == RaveUser.RaveUserState.PERSONALIZED)
                {
                    mCurrentAuthentication = AUTHENTICATION_PERSONALIZED;
                }
                else if (newUserState == RaveUser.RaveUserState.AUTHENTICATED)
                {
                    mCurrentAuthentication = AUTHENTICATION_AUTHENTICATED;
                }
                else if (newUserState == RaveUser.RaveUserState.NONE)
                {
                    mCurrentAuthentication = AUTHENTICATION_GUEST;
                }

                // Disk is written only on change; the in-memory fields are updated before the
                // write is scheduled.
                saveCacheToDisk();
            }
        }
    }

    /**
     * Save the data to disk - performed in a background thread.
     */
    private void saveCacheToDisk()
    {
        // The task reads the fields when it runs, so it saves the latest values, which may be
        // newer than those at scheduling time.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                //
                // Update the copy on disk.
                //
                if (bfgManager.getBaseContext() != null)
                {
                    SharedPreferences prefs = bfgManager.getBaseContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();

                    edit.putString(CURRENT_RAVE_ID_KEY, mCurrentRaveId);
                    edit.putInt(CURRENT_AUTHENTICATION_KEY, mCurrentAuthentication);
                    edit.putString(PRIOR_RAVE_ID_KEY, mPriorRaveId);
                    edit.putInt(PRIOR_AUTHENTICATION_KEY, mPriorAuthentication);

                    // commit() is synchronous, which is acceptable here because it runs off the
                    // calling thread.
                    edit.commit();
                }
                else
                {
                    bfgLog.e(TAG, "No context defined for bfgManager. Can't save cached Rave IDs");
                }

                return null;
            }
        }.execute();
    }

    /**
     * If the Rave ID is empty and Rave is initialized, take the current Rave user and
     * store its ID and authentication state.
     */
    private void getMissingRaveId()
    {
        // Rave is consulted only while no id is cached; once set, the current id changes only
        // through setNewRaveId().
        if (TextUtils.isEmpty(mCurrentRaveId) && MidaLor.isInitialized())
        {
            RaveUser currentUser = MidaLor.usersManager.getCurrent();
            // Passes whatever the users manager returns; a null user is rejected by the assertion
            // in setNewRaveId().
            setNewRaveId(currentUser);
        }
    }
}

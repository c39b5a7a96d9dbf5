/*
 * Stand-in for the Rave sign-in service's user (the service is not rebuilt here): an id and how
 * far the user has signed in.
 */
package co.midalor.sdk.core;

public class RaveUser
{
    public enum RaveUserState
    {
        NONE, ANONYMOUS, PERSONALIZED, AUTHENTICATED
    }

    private final String mRaveId;
    private final RaveUserState mAccountState;

    public RaveUser(String raveId, RaveUserState accountState)
    {
        mRaveId = raveId;
        mAccountState = accountState;
    }

    public String getRaveId()
    {
        return mRaveId;
    }

    public RaveUserState getAccountState()
    {
        return mAccountState;
    }
}

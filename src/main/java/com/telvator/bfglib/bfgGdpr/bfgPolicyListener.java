package com.telvator.bfglib.bfgGdpr;

/**
 * Told before the policies are shown, and after the user has answered them.
 */
public interface bfgPolicyListener
{
    void willShowPolicies();

    void onPoliciesCompleted();
}

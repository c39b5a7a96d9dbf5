/*
 * Asks once for the user's consent to third party targeted advertising, in an alert that cannot be
 * cancelled, and saves the answer through bfgGdprPolicyHelper. Registered listeners are told
 * before the alert appears and again after the user presses either button.
 */
package com.telvator.bfglib.bfgGdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.telvator.bfglib.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the policies, which ask the user to accept third party targeted advertising, and tells
 * the listeners about them.
 */
public class bfgGdprManager
{
    public static final String THIRD_PARTY_TARGETED_ADVERTISING = "THIRDPARTYTARGETEDADVERTISING";

    private static final CopyOnWriteArrayList<bfgPolicyListener> sPolicyListeners = new CopyOnWriteArrayList<>();

    public static void addPolicyListener(@NonNull bfgPolicyListener listener)
    {
        sPolicyListeners.add(listener);
    }

    /**
     * Shows the policies over the activity unless the user has answered them already.
     */
    public static void showPoliciesIfUnanswered(@NonNull Activity activity)
    {
        // Once an answer is saved, whether accept or decline, the alert is not shown again and
        // listeners hear nothing.
        if (bfgGdprPolicyHelper.isAnswered(THIRD_PARTY_TARGETED_ADVERTISING))
        {
            return;
        }
        for (bfgPolicyListener listener : sPolicyListeners)
        {
            listener.willShowPolicies();
        }
        DialogInterface.OnClickListener onAnswer = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The positive button saves true and the negative button false. The answer is
                // saved before the listeners run, so they can read it.
                bfgGdprPolicyHelper.setAnswer(THIRD_PARTY_TARGETED_ADVERTISING, which == DialogInterface.BUTTON_POSITIVE);
                for (bfgPolicyListener listener : sPolicyListeners)
                {
                    listener.onPoliciesCompleted();
                }
            }
        };
        // Not cancelable, so back does not dismiss the alert; only one of its two buttons ends it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.bfg_policy_title)
                .setMessage(R.string.bfg_policy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.bfg_policy_accept, onAnswer)
                .setNegativeButton(R.string.bfg_policy_decline, onAnswer)
                .show();
    }
}

/*
 * Shows a modal scene asking the user to opt in to or out of a newsletter, loading its layout and
 * styling from the two named resource files. The three tap actions and the back button all end in
 * setUserNewsletterPreference, with only opt-in passing true. That method sends the choice through
 * SusiAPI under the hmid from bfgRaveInternal, then opens RaveWelcomeScene. The callback only
 * logs, so the request's outcome never changes which scene comes next.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.susi.SusiAPI;
import co.midalor.bigfishscenepack.susi.listener.NewsletterSubscriptionListener;
import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.SocketTimeoutException;

public class RaveNewsletterOptInScene extends ModalWindowScene {

    private static final String CSS_RESOURCE_NAME = "NewsletterOptInScene.css";
    private static final String XML_RESOURCE_NAME = "NewsletterOptInScene.xml";

    /**
     * Keys handed to addOnTapListener; opt-in maps to true, while opt-out and dismissal both map
     * to false.
     */
    private static final String ACTION_HANDLE_NEWSLETTER_OPT_IN = "newsletterOptIn";
    private static final String ACTION_HANDLE_NEWSLETTER_OPT_OUT = "newsletterOptOut";
    private static final String ACTION_HANDLE_NEWSLETTER_OPT_IN_DISMISSED = "optInDismissed";

    private static final String TAG = RaveNewsletterOptInScene.class.getSimpleName();

    public RaveNewsletterOptInScene(final Activity activity) {
        super(activity);
        // Listeners are registered during construction, before the caller can show the scene.
        addOnTapListeners();
    }

    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_NAME;
    }

    @Override
    public void onSceneViewCreated(final ViewGroup sceneRootView) {
    }

    private void addOnTapListeners() {

        addOnTapListener(ACTION_HANDLE_NEWSLETTER_OPT_IN, new View.OnClickListener() {
            @Override public void onClick(View view) {
                setUserNewsletterPreference(true);
            }
        });

        addOnTapListener(ACTION_HANDLE_NEWSLETTER_OPT_OUT, new View.OnClickListener() {
            @Override public void onClick(View view) {
                setUserNewsletterPreference(false);
            }
        });

        addOnTapListener(ACTION_HANDLE_NEWSLETTER_OPT_IN_DISMISSED, new View.OnClickListener() {
            @Override public void onClick(View view) {

                bfgLog.debug(TAG, "Newsletter Opt In Dismissed");

                // Dismissing counts as opting out; this also moves on to the welcome scene.
                setUserNewsletterPreference(false);
            }
        });

    }

    /**
     * Every exit from the scene comes through here: the preference is sent, then the welcome scene
     * is opened.
     */
    private void setUserNewsletterPreference(final boolean hasUserOptedIn) {

        bfgLog.debug(TAG, "User subscribed to Newsletter: " + hasUserOptedIn);

        String hmid = bfgRaveInternal.sharedInstance().hmid();
        // The callback has three cases: a timeout exception is logged as an error, a response logs
        // its success flag, and a null response with no exception is logged as an error.
        SusiAPI.getInstance().subscribeToNewsletter(hmid, hasUserOptedIn, new NewsletterSubscriptionListener() {
            @Override
            public void onResponse(NewsletterSubscriptionResponse response, SocketTimeoutException exception) {
                if (exception != null) {
                    bfgLog.e(TAG, exception.getMessage());
                } else if (response != null) {
                    // For example, opting in with response.success true logs "Newsletter Opt In
                    // Successful".
                    String userRegistrationType = (hasUserOptedIn) ? "In" : "Out";
                    String statusMessage = String.format("Newsletter Opt %s %s", userRegistrationType, (response.success) ? "Successful" : "Unsuccessful");
                    bfgLog.debug(TAG, statusMessage);
                } else {
                    bfgLog.e(TAG, "NullPointerException:: Null Response received for Newsletter Subscription");
                }
            }
        });

        // Called outside the callback, so the welcome scene opens whether the request succeeds,
        // fails or times out.
        proceedToWelcomeScene();
    }

    private void proceedToWelcomeScene() {
        // The welcome scene gets this scene's default complete listener, so that listener is
        // passed on to the next scene.
        RaveWelcomeScene welcomeScene = new RaveWelcomeScene(getActivity());
        welcomeScene.setSceneCompleteListener(getDefaultSceneCompleteListener());
        welcomeScene.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back is handled after the superclass runs and takes the same path as an opt-out tap, so
        // it also leads to the welcome scene.
        setUserNewsletterPreference(false);
    }
}

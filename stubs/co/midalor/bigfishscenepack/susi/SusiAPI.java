/*
 * Stand-in for the SUSI sign-up/sign-in service (not rebuilt here). A newsletter choice is
 * answered later on the main thread: it succeeds for a user SUSI knows, that is a non-empty hmid.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import co.midalor.bigfishscenepack.susi.listener.NewsletterSubscriptionListener;
import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;

public class SusiAPI {
    private static final SusiAPI sInstance = new SusiAPI();

    public static SusiAPI getInstance() {
        return sInstance;
    }

    public void subscribeToNewsletter(final String hmid, final boolean optedIn, final NewsletterSubscriptionListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NewsletterSubscriptionResponse response = new NewsletterSubscriptionResponse();
                response.success = !TextUtils.isEmpty(hmid);
                Log.i("SusiAPI", "Newsletter " + (optedIn ? "opt-in" : "opt-out") + " for " + hmid + ": " + response.success);
                listener.onResponse(response, null);
            }
        });
    }
}

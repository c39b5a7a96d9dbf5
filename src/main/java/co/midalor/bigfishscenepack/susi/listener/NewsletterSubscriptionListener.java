package co.midalor.bigfishscenepack.susi.listener;

import co.midalor.bigfishscenepack.susi.model.NewsletterSubscriptionResponse;

import java.net.SocketTimeoutException;

/**
 * Gets SUSI's answer to a newsletter choice, or the time-out that came instead.
 */
public interface NewsletterSubscriptionListener {
    void onResponse(NewsletterSubscriptionResponse response, SocketTimeoutException exception);
}

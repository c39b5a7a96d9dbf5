package co.midalor.bigfishscenepack.susi.model;

/**
 * SUSI's answer to a newsletter choice.
 */
public class NewsletterSubscriptionResponse {
    public boolean success;
}

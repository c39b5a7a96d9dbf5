/*
 * Connects the AppsFlyer SDK to the plugin system, but only while the "appsflyer" settings date
 * range allows it. When enabled, it initializes the SDK, registers a GDPR policy listener and
 * notification observers, and starts tracking once a customer user ID is accepted and either this
 * is the first launch session or the third party targeted advertising control was accepted. The
 * customer user ID is built from the Rave ID and the bfgUDID. Analytic events pass through a queue
 * guarded by mGdprAcceptanceState and mTrackingStatus, and are sent in arrival order once both
 * allow it. Conversion and attribution callbacks are normalized and forwarded to the deep link and
 * deferred deep link trackers, while purchase notifications fill fields piecewise until a full
 * purchase can be logged.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerTrackingRequestListener;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.Plugins.IPlugin;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.Purchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Support for AppsFlyer reporting service.
 *
 * <p>
 * This class understands {@link bfgGdprManager} policy callbacks so that analytics
 * methods like {@link #logAnalytic(String, Map)} are queued while policies need to be shown to
 * the user or tracking has not started yet, and are discarded if the user declined the
 * third party targeted advertising control. Queued events are sent once the user accepts
 * that control and tracking is enabled.
 * </p>
 */
public class DeepLinkAttributionPluginAppsFlyer implements IPlugin,
        IDeepLinkAttributionPlugin {
    /**
     * Name of the AppsFlyer reporting vendor.  This is passed to {@link #getVendorDeviceId(String)} to return the
     * AppsFlyer-specific device ID.
     */
    public static final String VENDOR_NAME = "AppsFlyer";

    private static final String TAG = DeepLinkAttributionPluginAppsFlyer.class.getSimpleName();

    /**
     * Passed to the SDK in init, startTracking and trackAppLaunch, and returned by getDeveloperKey
     * when the vendor name matches.
     */
    private static final String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    //
    // AppsFlyer plugin member data
    //
    private Boolean mIsEnabled = null;
    /**
     * Rave ID and bfgUDID joined by an underscore. It stays null until updateCustomerUserId
     * accepts both parts, and while it is null possiblyStartTracking does nothing.
     */
    private String mCustomerUserId = null;
    /**
     * Local class name of the last Activity passed to sendDeepLinkData, so repeated session starts
     * on the same Activity class send nothing more.
     */
    private String mLastDeepLinkActivityClass = null;
    /**
     * Non-null only while the wait for a Rave ID is running; startRaveIdTimeout and
     * stopRaveIdTimeout use null to mean no timer is scheduled.
     */
    private Timer mRaveTimeoutTimer = null;
    /**
     * True when the first_launch setting is absent or this is a first launch session. The
     * conversion listener clears it after forwarding one deferred deep link.
     */
    private boolean mIsFirstLaunch = bfgSettings.get("first_launch") == null || bfgAppUtils.isFirstLaunchSession();

    /**
     * Written from the tracking request callbacks and the policy listener as well as from
     * synchronized methods. possiblyStartTracking moves it from UNINITIALIZED to STARTING, then
     * success gives ENABLED or DISABLED and failure returns it to UNINITIALIZED so a later call
     * can retry.
     */
    private volatile int mTrackingStatus = TRACKING_UNINITIALIZED;
    private static final int TRACKING_UNINITIALIZED = 0;
    private static final int TRACKING_STARTING = 1;
    private static final int TRACKING_ENABLED = 2;
    private static final int TRACKING_DISABLED = 3;

    /**
     * After this delay updateCustomerUserId runs with raveIdNotRequired set, so tracking can start
     * even if no valid Rave ID ever arrives.
     */
    private static final long RAVE_ID_TIMEOUT_MS = 3000L;

    /**
     * Events held back by logAnalytic, in arrival order. queueMessage and sendQueuedMessages touch
     * it under this object's lock.
     */
    private final Queue<Pair<String, Map<String, Object>>> mPendingMessages = new LinkedList<>();

    // AppsFlyer plugin constants
    private static final String AF_LINK_KEY = "link";
    /**
     * Key for the deep link in conversion and attribution data, and also the query parameter read
     * from the attribution link when the data lacks it.
     */
    private static final String AF_DP_KEY = "af_dp";
    private static final String AF_FIRST_LAUNCH_KEY = "is_first_launch";

    // Purchase data
    private String mPurchaseProductId = null;
    private String mPurchaseCurrency = null;
    /**
     * Price in micros as a string, taken from product information; it is divided by 1e6 when
     * tracked.
     */
    private String mPurchaseGooglePrice = null;
    /**
     * Amazon price already in currency units, used only when no Google price is set.
     */
    private Double mPurchaseAmazonPrice = null;
    private String mPurchaseGoogleTransactionId = null;
    private String mPurchaseAmazonTransactionId = null;

    /**
     * PENDING queues events, DECLINED drops new events and disables device tracking, and ACCEPTED
     * lets events be sent once tracking is ENABLED.
     */
    private static final int GDPR_PENDING = 0;
    private static final int GDPR_DECLINED = 1;
    private static final int GDPR_ACCEPTED = 2;

    /**
     * Seeded by attributionInit and then updated by the policy listener.
     */
    private int mGdprAcceptanceState = GDPR_PENDING;

    private bfgPolicyListener gdprPolicyListener = new bfgPolicyListener() {
        @Override
        public void willShowPolicies() {
            // Resets to pending only when the control is not already accepted, so a user who
            // accepted earlier keeps sending while policies are shown again.
            if (!bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING")) {
                mGdprAcceptanceState = GDPR_PENDING;
            }
        }

        @Override
        public void onPoliciesCompleted() {
            // The branch taken depends on how far tracking got: not yet started, started and then
            // left disabled after a decline, or already running.
            if (bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING")) {
                mGdprAcceptanceState = GDPR_ACCEPTED;

                if (mTrackingStatus == TRACKING_UNINITIALIZED) {
                    // Tracking may not have started because consent was missing, so it can now
                    // start. The start request completes asynchronously, and its success callback
                    // sends the queue once the status is ENABLED.
                    possiblyStartTracking();
                    sendQueuedMessages();
                }
                else if (mTrackingStatus == TRACKING_DISABLED) {
                    // startTracking resumes only when the library reports tracking stopped. The
                    // device tracking flag is cleared and the status set to ENABLED either way.
                    startTracking();
                    AppsFlyerLib.getInstance().setDeviceTrackingDisabled(false);
                    // A decline only disabled device tracking, leaving the library running.
                    mTrackingStatus = TRACKING_ENABLED;
                }
                else if (mTrackingStatus == TRACKING_ENABLED) {
                    // Lifts the device tracking disable of an earlier decline.
                    AppsFlyerLib.getInstance().setDeviceTrackingDisabled(false);
                }
            }
            else {
                // Device tracking is disabled but the library keeps running and mTrackingStatus is
                // left as it is; new events are then discarded by queueMessage.
                mGdprAcceptanceState = GDPR_DECLINED;
                AppsFlyerLib.getInstance().setDeviceTrackingDisabled(true);
            }
        }
    };

    // IPlugin methods ----------------------------------------------------------------------------
    //

    @Override
    public String getPluginName() {
        return VENDOR_NAME;
    }

    @Override
    public boolean initialize(@NonNull Context context) {
        // Stays false, and no listeners or observers are registered, when the date range check
        // fails.
        boolean initialized = false;

        if (appsFlyerIsEnabled()) {
            bfgLog.debug(TAG, "Initializing DeepLinkAttributionPluginAppsFlyer");
            // The SDK receives the conversion listener here, which routes conversion and
            // attribution results into logDeepLink.
            AppsFlyerLib.getInstance().init(DEV_KEY, getConversionListener(), context);
            // Seeds the GDPR state and registers the Rave ID handling. It must run before
            // possiblyStartTracking, which reads that state.
            attributionInit(context);
            deepLinkInit();

            Boolean enableDebugLogging = false;
            // Unchecked cast of the settings entry; a missing entry leaves debug logging off.
            Hashtable<String, Object> appsFlyerSettings = (Hashtable<String, Object>) bfgSettings.get("appsflyer");
            if (appsFlyerSettings != null) {
                // The configured value turns debug logging on; a missing one leaves it off.
                Boolean configuredDebugLogging = (Boolean) appsFlyerSettings.get("enableDebugLogging");
                enableDebugLogging = Boolean.TRUE.equals(configuredDebugLogging);
            }
            AppsFlyerLib.getInstance().setDebugLog(enableDebugLogging);

            // Starts only if a customer user ID is already set; otherwise updateCustomerUserId
            // calls this again once an ID is accepted.
            possiblyStartTracking();

            // Each string names a public method of this class below that handles the notification,
            // so renaming those methods needs the strings changed too.
            NSNotificationCenter.AddObserver(this, "notification_session_start", "bfg_session_start", null);
            NSNotificationCenter.AddObserver(this, "notification_settings_changed", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);

            initialized = true;
        }

        return initialized;
    }

    private boolean appsFlyerIsEnabled() {
        return appsFlyerIsEnabled(false);
    }

    /**
     * Caches the result in mIsEnabled, and forceInitialization recomputes it, as after a settings
     * update. A missing bound defaults to one year from now: with neither date set and the clock
     * at a moment in year Y, the range runs from that moment in Y-1 to the same moment in Y+1.
     */
    private synchronized boolean appsFlyerIsEnabled(boolean forceInitialization) {
        if (mIsEnabled == null || forceInitialization) {
            Hashtable<String, Object> afSettings = (Hashtable<String, Object>)bfgSettings.get("appsflyer");
            // Set false first so a missing settings entry or a failure below leaves the plugin
            // disabled.
            mIsEnabled = false;
            if (afSettings != null) {
                try {

                    DateFormat formatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();

                    String startDate;
                    if (afSettings.containsKey("start_datetime")) {
                        startDate = (String) afSettings.get("start_datetime");
                    } else {
                        Calendar begin = Calendar.getInstance();
                        begin.set(Calendar.YEAR, begin.get(Calendar.YEAR) - 1);
                        startDate = formatter.format(new Date(begin.getTimeInMillis()));
                    }

                    String endDate;
                    if (afSettings.containsKey("end_datetime")) {
                        endDate = (String) afSettings.get("end_datetime");
                    } else {
                        Calendar end = Calendar.getInstance();
                        end.set(Calendar.YEAR, end.get(Calendar.YEAR) + 1);
                        endDate = formatter.format(new Date(end.getTimeInMillis()));
                    }

                    bfgLog.debug(TAG, String.format(Locale.US, "AppsFlyer enabled date range: %s to %s", startDate, endDate));
                    mIsEnabled = bfgUtils.isDateEnabled(startDate, endDate);
                } catch (Exception ex) {
                    bfgLog.debug(TAG,
                            String.format(Locale.US, "Exception while parsing date range '%s'", afSettings), ex);
                    mIsEnabled = false;
                }
            }
        }

        return mIsEnabled;
    }

    public void notification_session_start(NSNotification notification) {
        // Without an Activity nothing is sent; with one, sendDeepLinkData sends at most once per
        // Activity class.
        Activity currentActivity = bfgManager.sharedInstance().getTopMostViewController();
        if (currentActivity != null) {
            sendDeepLinkData(currentActivity);
        } else {
            bfgLog.e(TAG, "Attempt to send AppsFlyer session start message when no Activity is available because getTopMostViewController has not been initialized yet");
        }
    }

    public void notification_settings_changed(NSNotification notification) {
        // Forces the date range to be re-read. startTracking acts only from DISABLED and
        // stopTracking only from ENABLED, so other states are unchanged by a settings update.
        if (appsFlyerIsEnabled(true)) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    @Override
    public boolean isEnabled() {
        return appsFlyerIsEnabled();
    }

    // Purchase tracking --------------------------------------------------------------------------
    //

    /**
     * Track a purchase in AppsFlyer.
     *
     * @param savedPrice            Price of purchase
     * @param savedCurrency         Currency for savedPrice
     * @param productSKU            SKU code for the purchased item.
     * @param transactionId         Transaction ID for the purchase.
     */
    @Override
    public void trackPurchase(final double savedPrice, @NonNull final String savedCurrency, @NonNull final String productSKU, @NonNull final String transactionId) {

        // Revenue is sent as a decimal string, for example 0.99 becomes "0.99", and the
        // transaction ID is stored under af_content_type.
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_revenue", String.valueOf(savedPrice));
        eventValue.put("af_currency", savedCurrency);
        eventValue.put("af_content_id", productSKU);
        eventValue.put("af_content_type", transactionId);

        // Going through logAnalytic makes purchases follow the same queueing and discard rules as
        // every other event.
        logAnalytic("af_purchase", eventValue);
        bfgLog.debug(TAG, String.format(Locale.US,"TrackPurchase: EventValue=%s", eventValue));
    }

    // Analytics reporting ------------------------------------------------------------------------
    //

    /**
     * Sends an analytic event to AppsFlyer for the given event name.
     *
     * Events are queued until the user has accepted reporting and tracking is enabled, and discarded
     * if the user declined.
     *
     * @param eventName Analytic event to send to AppsFlyer servers
     */
    @Override
    public void logAnalytic(@NonNull final String eventName) {
        // Delegates with an empty map so both overloads share the consent and queueing rules.
        logAnalytic(eventName, new HashMap<String, Object>());
    }

    /**
     * Sends an analytic event to AppsFlyer for the given event name and event value pairs.
     *
     * Events are queued until the user has accepted reporting and tracking is enabled, and discarded
     * if the user declined.
     *
     * @param eventName Analytic event to send to AppsFlyer servers
     * @param extras    event values to be sent
     */
    @Override
    public void logAnalytic(@NonNull final String eventName, @NonNull final Map<String, Object> extras) {
        // Continues only when both assertions pass; otherwise nothing is logged or sent.
        if (bfgAssert.isNotNull(eventName, "eventName cannot be null") &&
                bfgAssert.isNotNull(extras, "extras cannot be null")) {

            bfgLog.debug(TAG, String.format(Locale.US, "LogAnalytic  eventType='%s', extras='%s'", eventName, extras));

            // Both checks are needed: consent alone is not enough while the start request is in
            // flight, and ENABLED alone is reachable without consent on a first launch session.
            // queueMessage itself discards the event when the state is DECLINED.
            if (mGdprAcceptanceState != GDPR_ACCEPTED || mTrackingStatus != TRACKING_ENABLED) {
                bfgLog.debug(TAG, String.format(Locale.US, "Queuing message '%s' because reporting is deferred or declined or tracking hasn't started yet", eventName));
                queueMessage(eventName, extras);
            } else {
                // Earlier events are flushed first so the new event goes out after them and order
                // is kept.
                sendQueuedMessages();
                trackEvent(eventName, extras);
            }
        }
    }

    /**
     * Returns the AppsFlyer uid, or {@code null} if the vendor name is not AppsFlyer.
     */
    @Override
    @Nullable
    public String getVendorDeviceId(@NonNull final String vendorName) {
        // A null name or any name other than AppsFlyer, compared without case, yields null.
        if (!bfgAssert.nullParameter(vendorName, "vendorName") &&
                vendorName.equalsIgnoreCase(VENDOR_NAME)) {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(bfgManager.getBaseContext());
        }

        return null;
    }

    @Nullable
    @Override
    public String getDeveloperKey(@NonNull final String vendorName) {
        if (!bfgAssert.nullParameter(vendorName, "vendorName") &&
                vendorName.equalsIgnoreCase(VENDOR_NAME)) {
            return DEV_KEY;
        }

        return null;
    }

    // IDeepLinkAttributionPlugin Methods ----------------------------------------------------------

    @Override
    public void logDeepLink(@Nullable final String deepLink, @Nullable final Map<String, String> conversionData, @Nullable final String error, final int source) {
        String deepLinkValue;
        // Empty strings become null so both trackers see one form for no deep link.
        if (TextUtils.isEmpty(deepLink)) {
            deepLinkValue = null;
        } else {
            deepLinkValue = deepLink;
        }
        bfgDeepLinkHolder holder = new bfgDeepLinkHolder(deepLinkValue, conversionData, error, source);
        // Every call reports to both trackers, the immediate one with the conversion data and the
        // deferred one without it, using 0L as its last argument.
        bfgDeepLinkTracker.getInstance().handleDeepLinkReceived(holder);


        bfgDeferredDeepLinkHolder dholder = new bfgDeferredDeepLinkHolder(deepLinkValue, error, source, 0L);
        bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(dholder);
    }

    // Local Methods ==============================================================================
    //

    private void deepLinkInit() {
        // Uses the parent Activity at initialization time; later sends per Activity go through
        // sendDeepLinkData.
        AppsFlyerLib.getInstance().sendDeepLinkData(bfgManager.getParentViewController());
    }

    private AppsFlyerConversionListener getConversionListener() {
        return new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                bfgLog.debug(TAG, "onInstallConversionDataLoaded :: " + map);
                // Only the first conversion result after a first launch is passed on as a deferred
                // deep link; the link is null when af_dp is absent, but the data map is still
                // forwarded.
                if (mIsFirstLaunch) {
                    final String nullableDeepLink = map.get(AF_DP_KEY);
                    bfgLog.debug(TAG, String.format("Possible deferred deeplink detected ('%s').  Passing deeplink to game to handle.", nullableDeepLink));
                    logDeepLink(nullableDeepLink, map, null, 8);
                    mIsFirstLaunch = false;
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                bfgLog.debug(TAG, "onInstallConversionFailure: error getting conversion data: " + errorMessage);
                // Failures are forwarded too, with no link or data, so the trackers receive the
                // error message.
                logDeepLink(null, null, errorMessage, 8);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                bfgLog.debug(TAG, "onAppOpenAttribution() called with: attributionData = [" + attributionData + "]");

                String originalLink = attributionData.get(AF_LINK_KEY);
                // Links containing any of the three listed host strings are only logged and not
                // forwarded to the trackers.
                if (originalLink != null && (originalLink.contains("hastrk3.com") || originalLink.contains("tlnk.io") || originalLink.contains("measurementapi.com"))) {
                    bfgLog.debug(TAG, "AF attempted to handle Tune deep link, bailing out as it will be handled by Tune.");
                } else {
                    String deepLink = attributionData.get(AF_DP_KEY);
                    // Falls back to the original link when af_dp is empty. Its af_dp query
                    // parameter is used first. Failing that, a link whose scheme is neither http
                    // nor https is used whole, while an http link without af_dp leaves the deep
                    // link null.
                    if (TextUtils.isEmpty(deepLink) && !TextUtils.isEmpty(originalLink)) {
                        bfgLog.debug(TAG, String.format("deeplink value is empty, checking URL: %s for %s value", originalLink, AF_DP_KEY));
                        Uri uri = Uri.parse(originalLink);
                        deepLink = uri.getQueryParameter(AF_DP_KEY);

                        // A link with a custom scheme is itself treated as the deep link. Plain
                        // http and https links, and links with no scheme, are not.
                        if (deepLink == null && originalLink != null) {
                            String scheme = uri.getScheme();
                            if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                                deepLink = originalLink;
                            }
                        }
                    }
                    // Forwards the full attribution map with the resolved link, which may still be
                    // null.
                    logDeepLink(deepLink, attributionData, null, 8);
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                bfgLog.debug(TAG, "onAttributionFailure : " + errorMessage);
                logDeepLink(null, null, errorMessage, 8);
            }
        };
    }

    private void attributionInit(Context context) {
        // The listener is registered before the state is seeded, so a later policy completion
        // overrides the value chosen below.
        bfgGdprManager.addPolicyListener(gdprPolicyListener);

        // A first launch session always starts pending, whatever the stored policy answer is.
        if (bfgAppUtils.isFirstLaunchSession()) {
            mGdprAcceptanceState = GDPR_PENDING;
        } else if (bfgGdprPolicyHelper.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING")) {
            mGdprAcceptanceState = GDPR_ACCEPTED;
        } else {
            mGdprAcceptanceState = GDPR_DECLINED;
        }

        // The ready callback rebuilds the ID with a Rave ID required. The timer started below
        // allows tracking to proceed without one after RAVE_ID_TIMEOUT_MS.
        bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
            @Override
            public void onComplete(String raveId) {
                updateCustomerUserId(false);
            }
        });

        // A Rave ID change and the advertising ID becoming available both rebuild the customer
        // user ID.
        NSNotificationCenter.AddObserver(this, "notification_raveid_bfgudid_changed", "RaveIdChanged", null);
        NSNotificationCenter.AddObserver(this, "notification_raveid_bfgudid_changed", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
        startRaveIdTimeout();

        // The three purchase notifications fill the purchase fields. A start resets them,
        // verification adds product, price and currency, and success adds the transaction ID.
        NSNotificationCenter.AddObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
        NSNotificationCenter.AddObserver(this, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
        NSNotificationCenter.AddObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", null);
    }

    private void sendDeepLinkData(@NonNull Activity activity) {
        // Only send once per activity class while tracking is starting or enabled.
        if ((mTrackingStatus == TRACKING_ENABLED || mTrackingStatus == TRACKING_STARTING) && !activity.getLocalClassName().equals(mLastDeepLinkActivityClass)) {
            mLastDeepLinkActivityClass = activity.getLocalClassName();
            AppsFlyerLib.getInstance().sendDeepLinkData(activity);
        }
    }

    /**
     * Starts AppsFlyer tracking if it is not already started, a customer user ID is set, and this is the
     * first launch session or the user has accepted the GDPR policies.
     */
    private synchronized void possiblyStartTracking() {
        // DISABLED blocks here as well, so after a decline or stopTracking only startTracking and
        // the policy listener resume tracking. On a first launch session consent need not be given
        // yet; the success callback disables device tracking if the user declined meanwhile.
        if (mTrackingStatus != TRACKING_STARTING &&
                mTrackingStatus != TRACKING_ENABLED &&
                mTrackingStatus != TRACKING_DISABLED &&
                mCustomerUserId != null &&
                (bfgAppUtils.isFirstLaunchSession() || mGdprAcceptanceState == GDPR_ACCEPTED)) {
            Activity parentViewController = bfgManager.getParentViewController();
            // Without a parent Activity the status stays UNINITIALIZED so a later call can retry.
            if (parentViewController == null) {
                bfgLog.e(TAG, "Can't start AppsFlyer tracking because no bfgActivity has been started yet");
            } else {
                bfgLog.debug(TAG, "Starting tracking");
                mTrackingStatus = TRACKING_STARTING;
                // The Rave ID wait is no longer needed once tracking is starting.
                stopRaveIdTimeout();

                Application application = parentViewController.getApplication();
                Context applicationContext = application.getApplicationContext();
                AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
                appsFlyer.startTracking(application, DEV_KEY, new AppsFlyerTrackingRequestListener() {

                    @Override
                    public void onTrackingRequestSuccess() {
                        bfgLog.debug(TAG, "StartTracking completed successfully");

                        // Acts only if no other path has changed the status since the request
                        // began.
                        if (mTrackingStatus == TRACKING_STARTING) {
                            // A decline during the start leaves the library running with device
                            // tracking disabled and the status DISABLED.
                            if (mGdprAcceptanceState == GDPR_DECLINED) {
                                bfgLog.debug(TAG, "Settings device tracking disabled due to declined GDPR.");
                                AppsFlyerLib.getInstance().setDeviceTrackingDisabled(true);
                                mTrackingStatus = TRACKING_DISABLED;
                            } else {
                                mTrackingStatus = TRACKING_ENABLED;
                            }

                            // With consent still pending the status becomes ENABLED, but queued
                            // events stay until acceptance and a later logAnalytic call.
                            if (mGdprAcceptanceState == GDPR_ACCEPTED) {
                                AppsFlyerLib.getInstance().setDeviceTrackingDisabled(false);
                                sendQueuedMessages();
                            }
                        }
                    }

                    @Override
                    public void onTrackingRequestFailure(String failureMsg) {
                        bfgLog.debug(TAG, "Error sending startTracking request to server: " + failureMsg);
                        // Resetting lets the next possiblyStartTracking call try the start again.
                        mTrackingStatus = TRACKING_UNINITIALIZED;
                    }
                });

                // Send the app launch
                appsFlyer.trackAppLaunch(applicationContext, DEV_KEY);

                // The store name is compared without case, and Amazon builds are reported as out
                // of store.
                if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("amazon")) {
                    appsFlyer.setOutOfStore("amazon");
                }
            }
        }
    }


    private void startRaveIdTimeout() {
        // Only one timer is scheduled at a time. Its task moves to the UI thread, clears the timer
        // and builds the ID without requiring a Rave ID.
        if (mRaveTimeoutTimer == null) {
            mRaveTimeoutTimer = new Timer();
            mRaveTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    bfgUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first nulls mRaveTimeoutTimer, so updateCustomerUserId and
                            // possiblyStartTracking see no pending wait.
                            stopRaveIdTimeout();
                            updateCustomerUserId(true);
                        }
                    });
                }
            }, RAVE_ID_TIMEOUT_MS);
        }
    }

    private void stopRaveIdTimeout() {
        if (mRaveTimeoutTimer != null) {
            mRaveTimeoutTimer.cancel();
            mRaveTimeoutTimer = null;
        }
    }

    private synchronized void stopTracking() {
        // Only an enabled, running tracker is stopped. Queued events are dropped rather than kept
        // for a later resume.
        if (mTrackingStatus == TRACKING_ENABLED) {
            if (!AppsFlyerLib.getInstance().isTrackingStopped()) {
                bfgLog.debug(TAG, "Stopping tracking");
                AppsFlyerLib.getInstance().stopTracking(true, bfgManager.getBaseContext().getApplicationContext());
                flushQueuedMessages();
                mTrackingStatus = TRACKING_DISABLED;
            }
        }
    }

    private void startTracking() {
        // Resumes only from DISABLED when the library reports tracking stopped; passing false to
        // stopTracking restarts the library.
        if (mTrackingStatus == TRACKING_DISABLED) {
            if (AppsFlyerLib.getInstance().isTrackingStopped()) {
                bfgLog.debug(TAG, "Starting tracking that was currently stopped");
                AppsFlyerLib.getInstance().stopTracking(false, bfgManager.getBaseContext().getApplicationContext());
                mTrackingStatus = TRACKING_ENABLED;
            }
        }
    }

    private synchronized void queueMessage(final String eventName, final Map<String, Object> extras) {

        // Nothing is stored after a decline, so events logged while declined are never sent, even
        // after a later acceptance.
        if (mGdprAcceptanceState != GDPR_DECLINED) {
            Pair<String, Map<String, Object>> queuedMessage = new Pair<>(eventName, extras);
            mPendingMessages.add(queuedMessage);
        } else {
            bfgLog.debug(TAG, "Discarding queuable message because reporting is blocked after user declined targeted advertising");
        }
    }

    private synchronized void sendQueuedMessages() {
        // Drains the whole queue in arrival order only when consent and ENABLED both hold;
        // otherwise the queue is left untouched.
        if (!mPendingMessages.isEmpty()) {
            if (mGdprAcceptanceState == GDPR_ACCEPTED && mTrackingStatus == TRACKING_ENABLED) {
                Pair<String, Map<String, Object>> queuedMessage = mPendingMessages.poll();
                while (queuedMessage != null) {
                    trackEvent(queuedMessage.first, queuedMessage.second);
                    queuedMessage = mPendingMessages.poll();
                }
            }
            else {
                bfgLog.debug(TAG, "Can't send queued messages when requested because currently blocked or deferred");
            }
        }
    }

    private void trackEvent(final String eventName, final Map<String, Object> extras) {
        // Sends directly without consent checks, so callers must check them first.
        AppsFlyerLib.getInstance().trackEvent(bfgManager.getBaseContext(), eventName, extras);
    }

    private void flushQueuedMessages() {
        mPendingMessages.clear();
    }

    public void notification_raveid_bfgudid_changed(NSNotification notification) {
        updateCustomerUserId(false);
    }

    /**
     * Builds the ID as the Rave ID, an underscore, then the bfgUDID; for example Rave ID "abc" and
     * bfgUDID "123" give "abc_123". The ID is adopted only when the bfgUDID differs from its fixed
     * constant, and the Rave ID differs from its own unless raveIdNotRequired is set. A rejected
     * value leaves mCustomerUserId unchanged, and the next call checks again.
     */
    private void updateCustomerUserId(boolean raveIdNotRequired) {
        String raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
        String bfgUdid = bfgUtils.bfgUDID();
        String customerUserId = String.format(Locale.US, "%s_%s", raveId, bfgUdid);

        if (!customerUserId.equals(mCustomerUserId)) {
            bfgLog.debug(TAG, String.format(Locale.US, "CustomerUserId changed from %s to %s", mCustomerUserId, customerUserId));

            if ((raveIdNotRequired || !raveId.equals("00000000000000000000000000000000")) &&
                    !bfgUdid.equals("0000000000000000000000000000000000000000")) {
                // The bfgUDID is valid, and so is the RaveId unless it is not required.
                if (!customerUserId.equals(mCustomerUserId)) {
                    mCustomerUserId = customerUserId;

                    // Set on the SDK before possiblyStartTracking, so the start request is made
                    // with this ID.
                    AppsFlyerLib.getInstance().setCustomerUserId(mCustomerUserId);
                    possiblyStartTracking();
                }
            } else {
                // Tracking needs a valid bfgUDID, and a valid RaveId unless the RaveId wait timed out
                bfgLog.debug(TAG, String.format(Locale.US, "Ignoring Rave ID (%s) and bfgUDID (%s) change", raveId, bfgUdid));
            }
        }
    }

    private void prepareForNewPurchase() {
        // Clears all six fields so data from one purchase cannot complete another.
        mPurchaseGooglePrice = null;
        mPurchaseAmazonPrice = null;
        mPurchaseCurrency = null;
        mPurchaseProductId = null;
        mPurchaseGoogleTransactionId = null;
        mPurchaseAmazonTransactionId = null;
    }

    private void trackPurchaseWhenAllInfoAvailable() {
        // A price and a transaction ID from either store satisfy the check, even if they come from
        // different stores.
        if (
                // Only track once price, currency, product and transaction ID are all known.
                (mPurchaseAmazonPrice != null || mPurchaseGooglePrice != null)
                        && mPurchaseCurrency != null
                        && mPurchaseProductId != null &&
                        (mPurchaseGoogleTransactionId != null || mPurchaseAmazonTransactionId != null)) {
            // Have all the information
            Double price = null;
            String transactionId = null;

            try {
                if (mPurchaseGooglePrice != null)  {
                    // Google prices are in micros, so "990000" becomes 0.99. A non-numeric string
                    // throws, leaving the price null and logging an error.
                    price = Double.parseDouble(mPurchaseGooglePrice) / 1e6;
                    transactionId = mPurchaseGoogleTransactionId;
                }
                else if (mPurchaseAmazonPrice != null) {
                    // Used only when no Google price is set, paired with the Amazon receipt ID.
                    price = mPurchaseAmazonPrice;
                    transactionId = mPurchaseAmazonTransactionId;
                }

            } catch (Exception ex) {
                bfgLog.e(TAG, "Exception while retrieving price and transaction ID", ex);
            }

            if (price != null) {
                trackPurchase(price, mPurchaseCurrency, mPurchaseProductId, transactionId);
            }
            else {
                bfgLog.e(TAG, String.format(Locale.US,
                        "Missing price information for tracking. mPurchaseGooglePrice='%s', mPurchaseAmazonPrice='%s'",
                        mPurchaseGooglePrice, mPurchaseAmazonPrice));
            }

            // Fields are cleared after every complete attempt, tracked or not, so a later purchase
            // starts empty.
            prepareForNewPurchase();
        }
    }

    public void notification_purchase_started(NSNotification notification) {
        prepareForNewPurchase();
    }

    public void notification_verification_succeeded(NSNotification notification) {
        // The notification object is taken as the product ID.
        mPurchaseProductId = (String)notification.getObject();
        Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(mPurchaseProductId);

        mPurchaseGooglePrice = (pInfo != null) ? (String)pInfo.get("priceMicros") : null;
        // Without product information the price stays null and the currency becomes an empty
        // string, which still counts as present.
        mPurchaseCurrency = (pInfo != null) ? (String)pInfo.get("currency") : "";

        trackPurchaseWhenAllInfoAvailable();
    }

    public void notification_purchase_succeeded(NSNotification notification) {
        if (notification != null) {
            final Purchase purchase = (Purchase)notification.getObject();
            if (purchase != null) {
                // Amazon purchases supply their own SKU, price and receipt ID; other purchases add
                // only the order ID and rely on verification for the rest.
                if (purchase instanceof AmazonPurchase) {
                    AmazonPurchase amazonPurchase = (AmazonPurchase)purchase;
                    mPurchaseAmazonTransactionId = amazonPurchase.getReceiptId();
                    mPurchaseProductId = amazonPurchase.getSku();
                    mPurchaseAmazonPrice = amazonPurchase.getPriceDouble();
                } else {
                    mPurchaseGoogleTransactionId = purchase.getOrderId();
                }
            }
        }

        // Runs even for a null notification or purchase, in case earlier notifications already
        // filled every field.
        trackPurchaseWhenAllInfoAvailable();
    }

}

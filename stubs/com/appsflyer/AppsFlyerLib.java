/*
 * Stand-in for the AppsFlyer attribution (ad) service's client (the service is not rebuilt here):
 * the members bfglib calls. Nothing leaves the device: start requests succeed, events are recorded
 * and logged, the install's launches report organic conversion data, and a link that opened an
 * activity is reported as app-open attribution. Answers come on the main thread, as the service's.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class AppsFlyerLib
{
    private static final String TAG = "AppsFlyer";
    private static final String PREF_NAME = "AppsFlyerLib";
    private static final String UID_KEY = "AppsFlyerUID";
    private static final String LAUNCHED_KEY = "Launched";

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<String> mTrackedEvents = new ArrayList<>();
    private AppsFlyerConversionListener mConversionListener;
    private Intent mReportedIntent;
    private String mCustomerUserId;
    private String mOutOfStore;
    private boolean mDebugLog;
    private boolean mDeviceTrackingDisabled;
    private boolean mTrackingStopped;

    public static AppsFlyerLib getInstance()
    {
        return sInstance;
    }

    /**
     * Keeps only the listener; the developer key and context are ignored, whereas the AppsFlyer
     * SDK keeps the key for its requests.
     */
    public void init(String devKey, AppsFlyerConversionListener conversionListener, Context context)
    {
        mConversionListener = conversionListener;
    }

    public void setDebugLog(boolean debugLog)
    {
        mDebugLog = debugLog;
    }

    public void setCustomerUserId(String customerUserId)
    {
        mCustomerUserId = customerUserId;
        Log.i(TAG, "Customer user id " + customerUserId);
    }

    public void setDeviceTrackingDisabled(boolean disabled)
    {
        mDeviceTrackingDisabled = disabled;
        Log.i(TAG, "Device tracking disabled: " + disabled);
    }

    public void setOutOfStore(String store)
    {
        mOutOfStore = store;
    }

    /**
     * Always reports success on a later main-loop turn and ignores the application and developer
     * key, where the AppsFlyer SDK sends a start request that can fail.
     */
    public void startTracking(Application application, String devKey, final AppsFlyerTrackingRequestListener listener)
    {
        mTrackingStopped = false;
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onTrackingRequestSuccess();
            }
        });
    }

    public void stopTracking(boolean stop, Context context)
    {
        mTrackingStopped = stop;
        Log.i(TAG, "Tracking stopped: " + stop);
    }

    public boolean isTrackingStopped()
    {
        return mTrackingStopped;
    }

    /**
     * Reports the install's conversion data: the first launch of an install is its first.
     */
    public void trackAppLaunch(Context context, String devKey)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final Map<String, String> conversionData = new HashMap<>();
        conversionData.put("is_first_launch", String.valueOf(!prefs.getBoolean(LAUNCHED_KEY, false)));
        conversionData.put("af_status", "Organic");
        prefs.edit().putBoolean(LAUNCHED_KEY, true).commit();
        report(new Runnable()
        {
            @Override
            public void run()
            {
                mConversionListener.onInstallConversionDataLoaded(conversionData);
            }
        });
    }

    /**
     * Records and logs every event even while tracking is stopped or device tracking is disabled,
     * and sends nothing. The AppsFlyer SDK sends events to its servers and sends none while
     * stopped.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues)
    {
        String event = eventName + " " + new TreeMap<>(eventValues);
        synchronized (mTrackedEvents)
        {
            mTrackedEvents.add(event);
        }
        Log.i(TAG, "Event " + event + (mDebugLog ? " for " + mCustomerUserId : ""));
    }

    /**
     * The events tracked so far, each as its name and its sorted values.
     */
    public List<String> getTrackedEvents()
    {
        synchronized (mTrackedEvents)
        {
            return new ArrayList<>(mTrackedEvents);
        }
    }

    /**
     * Reports the link that opened the activity, with its query parameters, once per intent.
     */
    public void sendDeepLinkData(Activity activity)
    {
        Intent intent = (activity == null) ? null : activity.getIntent();
        Uri link = (intent == null) ? null : intent.getData();
        if (link == null || intent == mReportedIntent)
        {
            return;
        }
        mReportedIntent = intent;
        final Map<String, String> attributionData = new HashMap<>();
        attributionData.put("link", link.toString());
        if (link.isHierarchical())
        {
            for (String name : link.getQueryParameterNames())
            {
                attributionData.put(name, link.getQueryParameter(name));
            }
        }
        report(new Runnable()
        {
            @Override
            public void run()
            {
                mConversionListener.onAppOpenAttribution(attributionData);
            }
        });
    }

    /**
     * Made once for each install.
     */
    public String getAppsFlyerUID(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString(UID_KEY, null);
        if (uid == null)
        {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            prefs.edit().putString(UID_KEY, uid).commit();
        }
        return uid;
    }

    private void report(Runnable callback)
    {
        if (mConversionListener != null)
        {
            mMainHandler.post(callback);
        }
    }
}

/*
 * Starts bfglib from the game's activity and keeps app-wide state for it. initializeWithActivity
 * stores the application context and the activity, and registers the shared instance for activity
 * lifecycle callbacks. It then queues the settings, Rave and deep link singletons for background
 * initialization in dependency order, and shows the ad consent policies. The lifecycle callbacks
 * track the activity in front and count started activities. Each time the count rises from zero,
 * they post a session start notification through NSNotificationCenter.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.telvator.bfglib.BackgroundInitialization.BackgroundInitialization;
import com.telvator.bfglib.BackgroundInitialization.ClassDependency;
import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgAppUtils;

import java.util.ArrayList;

/**
 * bfglib's start and its hold on the app: the context, the activity it was started with, the
 * activity in front, and the session start notice.
 */
public class bfgManager implements Application.ActivityLifecycleCallbacks
{
    public static final String NOTIFICATION_SESSION_START = "bfg_session_start";

    /**
     * The one instance that receives the lifecycle callbacks and holds the counter and the front
     * activity.
     */
    private static final bfgManager sInstance = new bfgManager();

    private static Context sBaseContext;
    private static Activity sParentViewController;
    private static Application sObservedApplication;

    private Activity mTopMostViewController;
    /**
     * The number of activities of the observed application that have started and not yet stopped.
     */
    private int mStartedActivities = 0;

    public static bfgManager sharedInstance()
    {
        return sInstance;
    }

    /**
     * Starts bfglib from the game's activity: its singletons are initialized in the background,
     * then the policies are shown if they were never answered.
     */
    public static void initializeWithActivity(@NonNull Activity activity)
    {
        sBaseContext = activity.getApplicationContext();
        sParentViewController = activity;
        sInstance.mTopMostViewController = activity;
        // Callbacks are registered once per application, so repeated calls from new activities do
        // not register the instance again and double the count. The counter restarts with each
        // newly observed application.
        if (sObservedApplication != activity.getApplication())
        {
            sObservedApplication = activity.getApplication();
            sInstance.mStartedActivities = 0;
            sObservedApplication.registerActivityLifecycleCallbacks(sInstance);
        }

        ArrayList<ClassDependency> singletons = new ArrayList<>();
        // The launch mark runs in the same task, right after the settings load, because it reads
        // and writes settings.
        singletons.add(new ClassDependency(bfgSettings.class.getName(), new Runnable()
        {
            @Override
            public void run()
            {
                bfgSettings.initialize(sBaseContext);
                bfgAppUtils.markLaunch();
            }
        }));
        // The named dependencies order the tasks: Rave waits for settings, and deep link
        // attribution waits for both settings and Rave.
        singletons.add(new ClassDependency(bfgRave.class.getName(), new Runnable()
        {
            @Override
            public void run()
            {
                bfgRave.initialize();
            }
        }, bfgSettings.class.getName()));
        singletons.add(new ClassDependency(DeepLinkAttributionMgr.class.getName(), new Runnable()
        {
            @Override
            public void run()
            {
                DeepLinkAttributionMgr.initialize();
            }
        }, bfgSettings.class.getName(), bfgRave.class.getName()));
        new BackgroundInitialization().initializeSingletons(singletons);

        // Runs on the calling thread while the singletons may still be loading. The policy check
        // reads shared preferences, not bfgSettings, so it does not wait for them.
        bfgGdprManager.showPoliciesIfUnanswered(activity);
    }

    public static Context getBaseContext()
    {
        return sBaseContext;
    }

    /**
     * @return the activity bfglib was started with
     */
    public static Activity getParentViewController()
    {
        return sParentViewController;
    }

    /**
     * @return the activity in front
     */
    public Activity getTopMostViewController()
    {
        return mTopMostViewController;
    }

    /**
     * Runs the runnable on the main thread.
     */
    public static void postRunnable(@NonNull Runnable runnable)
    {
        // Each call makes a new Handler on the main looper. The runnable runs later, even when
        // called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static boolean didAcceptPolicyControl(@NonNull String control)
    {
        return bfgGdprPolicyHelper.didAcceptPolicyControl(control);
    }

    // A session starts when the app comes to the front with none of its activities started.

    @Override
    public void onActivityStarted(Activity activity)
    {
        // The post-increment compares the old count. With activities A and B: A starting takes 0
        // to 1 and posts, B starting takes 1 to 2, and A stopping leaves 1. Only after both stop
        // does the next start post again.
        if (mStartedActivities++ == 0)
        {
            mTopMostViewController = activity;
            NSNotificationCenter.PostNotification(NOTIFICATION_SESSION_START, null);
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Resume also updates the front activity, so it follows moves between activities within a
        // session.
        mTopMostViewController = activity;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // The front activity is left as is on stop; the next start or resume sets it.
        mStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}

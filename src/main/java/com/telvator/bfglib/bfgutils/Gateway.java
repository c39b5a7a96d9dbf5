/*
 * A one-shot latch: threads that call waitUntilOpen block on mMutex until some thread calls
 * open(), which wakes them and hands any callbacks queued by deferUntilOpen to
 * bfgManager.postRunnable. Nothing in this class sets mIsOpen back to false, so once a gateway is
 * open it stays open. While a thread waits, a daemon timer reports a suspected deadlock, at most
 * once per gateway, if the wait outlasts a configurable timeout. The constructor can also put the
 * calling thread to sleep for a random time when the gateway's tag is listed in settings.
 */
package com.telvator.bfglib.bfgutils;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Gateway
{
    public interface GatewayOpenListener
    {
        void onOpen();
    }

    private static final String TAG = Gateway.class.getSimpleName();

    private static final String DEADLOCK_TIMEOUT_SETTING = "gateway_deadlock_timeout_ms";
    private static final long DEFAULT_DEADLOCK_TIMEOUT_MS = 60 * 1000;
    /**
     * A negative value means the timeout setting has not been read yet.
     */
    private static long sDeadlockTimeoutMs = -1;

    public static final String NOTIFICATION_DEADLOCK_SUSPECTED = "DEADLOCK_SUSPECTED";

    private static final boolean SHOULD_LOG_VERBOSE = false;
    private static final boolean SHOULD_LOG_PENDING_OPEN_LISTENERS = false;

    private static final ArrayList<String> sActiveGateways = new ArrayList<>();

    private String mGatewayName;

    private final Object mMutex = new Object();
    private volatile boolean mIsOpen = false;

    private final ConcurrentLinkedQueue<GatewayOpenListener> mPendingOpenListeners = new ConcurrentLinkedQueue<>();
    private final Object mPendingOpenListenersMutex = new Object();

    private long mWaitStartTime;

    private boolean mDeadlockWasReported = false;
    private Timer mTimer;

    public Gateway(@Nullable String gatewayName, boolean canBeSuspended)
    {
        // The hashCode suffix keeps log lines apart when several gateways share a tag. A null name
        // becomes the text "null" followed by the suffix.
        mGatewayName = gatewayName + "@" + hashCode();
        if (canBeSuspended)
        {
            // Any sleep happens here on the constructing thread, so whatever creates the gateway
            // is delayed too.
            suspendForRandomTime(gatewayName);
        }
    }

    public Gateway(@Nullable String gatewayName)
    {
        this(gatewayName, true);
    }

    public boolean isOpen()
    {
        return mIsOpen;
    }

    /**
     * Open the gateway to allow other threads to proceed
     */
    public synchronized void open()
    {
        synchronized (mMutex)
        {
            if (!mIsOpen)
            {
                // Notifying before mIsOpen is set is safe: woken waiters cannot run until this
                // thread releases mMutex, and by then mIsOpen is true when they recheck it.
                mMutex.notifyAll();    // Use notifyAll() in case multiple threads are waiting
                if (mPendingOpenListeners.size() > 0)
                {
                    // Queued listeners run later through bfgManager.postRunnable, not on the
                    // opening thread. mPendingOpenListenersMutex keeps two drains from running at
                    // once.
                    bfgManager.postRunnable(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized (mPendingOpenListenersMutex)
                            {
                                try
                                {
                                    GatewayOpenListener openListener = mPendingOpenListeners.poll();
                                    while (openListener != null)
                                    {
                                        openListener.onOpen();
                                        openListener = mPendingOpenListeners.poll();
                                    }
                                }
                                catch (Exception ex)
                                {
                                    bfgLog.d(TAG, "Exception", ex);
                                }
                            }
                        }
                    });
                }
                mIsOpen = true;
            }
            else
            {
                // A repeated open only logs, so callers need not check isOpen first.
                bfgLog.debug(TAG, String.format(Locale.US, "Attempted to open gateway %s that was already open for thread %s", mGatewayName, threadName()));
            }
        }
    }

    /**
     * Wait for open to be called
     */
    public void waitUntilOpen()
    {
        synchronized (mMutex)
        {
            // Rechecking in a loop covers spurious wakeups and swallowed interrupts. An
            // interrupted waiter simply goes back to waiting.
            while (!isOpen())
            {
                try
                {
                    bfgLog.debug(TAG, String.format(">>> Waiting for gateway %s to open for thread %s", mGatewayName, threadName()));

                    mWaitStartTime = SystemClock.elapsedRealtime();
                    startDeadlockTimer();

                    mMutex.wait();

                    bfgLog.debug(TAG, String.format(">>> Released wait on gateway %s for thread %s after %dms", mGatewayName, threadName(), SystemClock.elapsedRealtime() - mWaitStartTime));
                }
                catch (InterruptedException e)
                {
                    bfgLog.e(TAG, String.format(Locale.US, "Ignoring attempt to interrupt waiting for gateway %s to open for thread %s", mGatewayName, threadName()));
                }
            }
            // mTimer is shared, so the first waiter to get through cancels the report for every
            // waiter.
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * Reports, once for this gateway, a wait that lasts past the deadlock timeout. Called with
     * mMutex held.
     */
    private void startDeadlockTimer()
    {
        // Only one timer exists at a time, and none is created once a deadlock has been reported.
        // Passing true makes it a daemon thread.
        if (mTimer == null && !mDeadlockWasReported)
        {
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // This runs on the timer thread without mMutex. It relies on the volatile read
                    // of mIsOpen to skip the report if open() has already happened.
                    if (!mIsOpen && !mDeadlockWasReported)
                    {
                        mDeadlockWasReported = true;
                        bfgLog.e(TAG, String.format(Locale.US, "Deadlock suspected: gateway %s still closed after %dms", mGatewayName, getDeadlockTimeoutMs()));
                        NSNotificationCenter.PostNotification(NOTIFICATION_DEADLOCK_SUSPECTED, mGatewayName);
                    }
                }
            }, getDeadlockTimeoutMs());
        }
    }

    /**
     * Execute a listener callback when this gateway opens.
     * @param openListener  Callback to be executed
     */
    public synchronized void deferUntilOpen(@NonNull GatewayOpenListener openListener)
    {
        bfgAssert.isNotNull(openListener, "openListener param cannot be null in deferUntilOpen");
        synchronized (mMutex)
        {
            if (openListener != null)
            {
                // This is checked under the same mMutex that open() holds. A listener therefore
                // either sees the gateway open and runs at once on the caller's thread, with both
                // locks held, or is queued before open() decides whether to post a drain.
                if (mIsOpen)
                {
                    openListener.onOpen();
                }
                else
                {
                    mPendingOpenListeners.add(openListener);
                }
            }
        }
    }

    private long getDeadlockTimeoutMs()
    {
        long deadlockTimeout;
        // The value is cached only after bfgSettings is initialized. Calls made earlier return the
        // 60000 ms default without caching it, so the configured value can still take effect
        // later.
        if (sDeadlockTimeoutMs < 0)
        {
            if (bfgSettings.isInitialized())
            {
                sDeadlockTimeoutMs = bfgSettings.getLong(DEADLOCK_TIMEOUT_SETTING, DEFAULT_DEADLOCK_TIMEOUT_MS);
                deadlockTimeout = sDeadlockTimeoutMs;
            }
            else
            {
                deadlockTimeout = DEFAULT_DEADLOCK_TIMEOUT_MS;
            }
        }
        else
        {
            deadlockTimeout = sDeadlockTimeoutMs;
        }
        return deadlockTimeout;
    }

    private String threadName()
    {
        return String.format(Locale.US, "%s@%d", Thread.currentThread().getName(), Thread.currentThread().getId());
    }

    /**
     * Slows the creation of gateways whose tag is in the "gateway_suspend_class_list" setting, by
     * a random time between the "random_slowdown_min_ms" and "random_slowdown_max_ms" settings.
     */
    private void suspendForRandomTime(@Nullable String classTag)
    {
        loadRandomSlowdownSettings();
        // Tags are compared in lowercase. A maximum of 0, which is the default, turns suspension
        // off.
        if (classTag != null && sSuspendClassList != null && sSuspendClassList.contains(classTag.toLowerCase()) && sSuspendTimeMax > 0)
        {
            // Example: with min 100 and max 300, nextInt(201) returns 0 to 200, so the sleep lasts
            // 100 to 300 ms inclusive.
            long suspendMs = sSuspendTimeMin + new Random().nextInt(sSuspendTimeMax - sSuspendTimeMin + 1);
            bfgLog.debug(TAG, String.format(Locale.US, "Suspending gateway %s for %dms", mGatewayName, suspendMs));
            try
            {
                Thread.sleep(suspendMs);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that Thread.sleep cleared, so callers can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int sSuspendTimeMin;
    private static volatile Integer sSuspendTimeMax = null;
    private static final Object sSuspendTimeMaxLock = new Object();
    private static ArrayList<String> sSuspendClassList = null;

    private void loadRandomSlowdownSettings()
    {
        // A non-null sSuspendTimeMax marks the settings as loaded. The second check under the lock
        // keeps them from being read more than once per process.
        if (sSuspendTimeMax == null)
        {
            //Ensure we don't have 2 threads overwriting the static variables @ the same time.
            synchronized (sSuspendTimeMaxLock)
            {
                if (sSuspendTimeMax == null)
                {
                    String classTagList = bfgSettings.getString("gateway_suspend_class_list",
                            null);
                    if (classTagList != null)
                    {
                        sSuspendClassList = new ArrayList<>();
                        String[] classTags = bfgTextUtils.split(classTagList, ",");
                        for (String classTag : classTags)
                        {
                            sSuspendClassList.add(classTag.toLowerCase());
                        }
                    }
                    sSuspendTimeMax = bfgSettings.getInteger("random_slowdown_max_ms", 0);
                    sSuspendTimeMin = bfgSettings.getInteger("random_slowdown_min_ms", 0);
                    //In the event someone set the max to be lower than min, set them to be the same.
                    if (sSuspendTimeMin > sSuspendTimeMax)
                    {
                        // Example: min 500 and max 200 make min 200, so every listed gateway
                        // sleeps exactly 200 ms.
                        sSuspendTimeMin = sSuspendTimeMax;
                    }
                }
            }
        }
    }
}

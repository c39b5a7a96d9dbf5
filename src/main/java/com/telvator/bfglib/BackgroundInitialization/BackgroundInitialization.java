package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Runs singleton initializers on background threads in dependency order while the calling UI
 * thread waits.
 */
public class BackgroundInitialization {

    private static final String TAG = BackgroundInitialization.class.getSimpleName();

    private final boolean LOG_INITIALIZATION = true;
    private final int UI_LOCK_POLLING_INTERVAL_MS = 100;
    private Object mUIThreadLock = new Object();

    /**
     * Queues an initialization task on a thread pool for every singleton which may need to be
     * initialized. The specified singletons may be initialized in parallel, but the order in which
     * they execute and finish will depend on their dependencies. For example, if A, B, and C are
     * singletons with no dependencies, they will be initialized in parallel, and they may finish in
     * any order. D, however, depends on A and B being initialized. Therefore, D will not start
     * running until A and B have finished running.
     *
     * initializeSingletons must be called from the UI/Main thread.
     * @param classDependencies List of the singletons to be initialized and their dependencies
     */
    public void initializeSingletons(@NonNull ArrayList<ClassDependency> classDependencies) {
        if (!bfgUtils.onUiThread()) {
            bfgLog.e(TAG, "initializeSingletons must be called from the UI/main thread");
            return;
        }

        bfgLog.debug(TAG, "Starting background initialization");

        ThreadPool threadPool = new ThreadPool();
        // Each pass queues every task whose dependencies are done, then waits up to 100 ms or
        // until a task finishes, so newly unblocked tasks start quickly. A dependency name that is
        // not in the list, or a cycle, keeps this loop running forever.
        while (!allInitializersHaveCompleted(classDependencies)) {
            initClassesWhenDependenciesMet(classDependencies, threadPool);
            pauseUiThread();
        }
        // Reached only after every initializer has finished, so this shutdown normally returns at
        // once.
        threadPool.shutdownAndAwaitTermination();

        bfgLog.debug(TAG, "Finished background initialization");
    }

    boolean allInitializersHaveCompleted(ArrayList<ClassDependency> allClassDependencies) {
        if (LOG_INITIALIZATION) {
            StringBuilder sb = new StringBuilder("PendingDependencies: ");
            boolean appendComma = false;
            for (ClassDependency classDependency : allClassDependencies) {
                if (!classDependency.hasBeenInitialized()) {
                    if (appendComma) {
                        sb.append(", ");
                    }
                    sb.append(classDependency.getSimpleClassName());
                    appendComma = true;
                }
            }
            bfgLog.debug(TAG, sb.toString());
        }

        // An empty list counts as complete, so initialization returns immediately.
        for (ClassDependency classDependency : allClassDependencies) {
            if (!classDependency.hasBeenInitialized()) {
                return false;
            }
        }

        return true;
    }

    void initClassesWhenDependenciesMet(ArrayList<ClassDependency> allClassDependencies, ThreadPool threadPool) {
        for (ClassDependency classDependency : allClassDependencies) {
            // The queued flag stops a task being submitted again on later passes while it is still
            // running.
            if (classDependency.hasBeenQueuedToRun()) {
                continue;
            }

            if (allDependenciesHaveBeenMet(classDependency, allClassDependencies)) {
                threadPool.queueTask(new Runnable() {
                    @Override
                    public void run() {
                        bfgLog.debug(TAG, String.format(Locale.US, "Thread %s: Initializing %s", Thread.currentThread().getName(), classDependency.getSimpleClassName()));
                        // An initializer that throws is logged and still marked initialized, so
                        // the start goes on.
                        try {
                            classDependency.run();
                        } catch (Exception ex) {
                            bfgLog.e(TAG, String.format(Locale.US, "Exception not caught while initializing %s:\n%s", classDependency.getClassName(), ex.getMessage()));
                        }
                        bfgLog.debug(TAG, String.format(Locale.US, "Thread %s: %s initialized in %dms", Thread.currentThread().getName(), classDependency.getSimpleClassName(), classDependency.getRunElapsedTime()));

                        // Wakes the UI thread early so it can check for tasks that this one has
                        // unblocked.
                        resumeUiThread();
                    }
                });

                classDependency.setQueuedToRun(true);
            }
        }
    }

    boolean allDependenciesHaveBeenMet(ClassDependency classDependency, ArrayList<ClassDependency> allClassDependencies) {
        String[] dependentClassNames = classDependency.getDependentClasses();
        for (String dependentOnClassName : dependentClassNames) {
            ClassDependency dependentClass = findClassDependencyByName(dependentOnClassName, allClassDependencies);

            // A dependency name that matches no entry is never satisfied.
            if (dependentClass == null || !dependentClass.hasBeenInitialized()) {
                return false;
            }
        }

        return true;
    }

    ClassDependency findClassDependencyByName(String className, ArrayList<ClassDependency> allClassDependencies) {
        for (ClassDependency classDependency : allClassDependencies) {
            if (classDependency.getClassName().equals(className)) {
                return classDependency;
            }
        }
        return null;
    }

    private void pauseUiThread() {
        if (!bfgUtils.onUiThread()) {
            bfgLog.e(TAG, "pauseUiThread must be called from the UI/main thread");
            return;
        }

        synchronized (mUIThreadLock) {
            try {
                // A timed wait rather than an unbounded one, so a notify sent before the wait
                // begins costs at most one interval.
                mUIThreadLock.wait(UI_LOCK_POLLING_INTERVAL_MS);
            } catch (Exception ex) {
                bfgLog.e(TAG, "Unable to pause UI thread", ex);
            }
        }
    }

    private void resumeUiThread() {
        synchronized (mUIThreadLock) {
            try {
                mUIThreadLock.notify();
            } catch (IllegalMonitorStateException ex) {
                bfgLog.e(TAG, "Unable to resume UI thread", ex);
            }
        }
    }
}

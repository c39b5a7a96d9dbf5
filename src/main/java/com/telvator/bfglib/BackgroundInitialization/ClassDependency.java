/*
 * Describes one unit of startup work: a class name, the Runnable that initializes it, and the
 * names of the classes it must wait for. BackgroundInitialization matches those names against
 * other entries' getClassName by exact string equality. It queues the entry once every one of them
 * reports hasBeenInitialized. It then calls setQueuedToRun(true) so later polling passes skip it.
 * run executes the initializer on a pool thread and records its duration.
 */
package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ClassDependency {

    private static final String TAG = ClassDependency.class.getSimpleName();

    private final Runnable mInitializer;
    private final String[] mDependentClassNames;
    private final String mClassName;
    /**
     * Set by the scheduler once the task is submitted; while true, the entry is never submitted
     * again.
     */
    private boolean mQueuedToRun = false;
    private boolean mHasBeenInitialized = false;
    private long mRunStartTime;
    private long mRunElapsedTime;

    public ClassDependency(@NonNull String className, @NonNull Runnable initializer, @Nullable String... dependentClassNames) {
        mClassName = className;
        mInitializer = initializer;
        mDependentClassNames = dependentClassNames;
    }

    public void run() {
        // Wall-clock milliseconds; getRunElapsedTime stays 0 until run finishes.
        mRunStartTime = System.currentTimeMillis();
        try {
            mInitializer.run();
        } finally {
            mRunElapsedTime = System.currentTimeMillis() - mRunStartTime;
            // Set even if the initializer throws, so the start does not wait for it forever.
            mHasBeenInitialized = true;
        }
    }

    public @NonNull String[] getDependentClasses() {
        return mDependentClassNames;
    }

    public @NonNull String getClassName() {
        return mClassName;
    }

    public @NonNull String getSimpleClassName() {
        String className = getClassName();
        // For "com.example.Foo" the last dot is at index 11, so the result is "Foo"; a name with
        // no dot gives -1 + 1 = 0 and is returned whole.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public boolean hasBeenQueuedToRun() {
        return mQueuedToRun;
    }

    public void setQueuedToRun(boolean isQueued) {
        mQueuedToRun = isQueued;
    }

    public boolean hasBeenInitialized() {
        return mHasBeenInitialized;
    }

    public long getRunElapsedTime() {
        return mRunElapsedTime;
    }

    /**
     * Changes the initialized flag directly, without running the initializer or recording a time.
     */
    void mock_setHasBeenInitialized(boolean hasBeenInitialized) {
        mHasBeenInitialized = hasBeenInitialized;
    }
}

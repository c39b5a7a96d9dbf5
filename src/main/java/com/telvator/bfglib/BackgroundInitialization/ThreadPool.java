/*
 * Wraps an ExecutorService: queueTask submits each Runnable as soon as it arrives, and
 * shutdownAndAwaitTermination stops new work and blocks the caller until the queued tasks finish
 * or the time limits expire.
 */
package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private static final int TIMEOUT_WAIT_SECONDS = 60;
    private ExecutorService mExecutionPool;

    public ThreadPool() {
        // A cached pool starts new threads as needed, so tasks submitted together can run in
        // parallel.
        mExecutionPool = Executors.newCachedThreadPool();
    }

    ThreadPool(ExecutorService mockService) {
        mExecutionPool = mockService;
    }

    public void queueTask(@NonNull Runnable task) {
        mExecutionPool.submit(task);
    }

    /**
     * Waits up to 60 seconds for an orderly finish, then interrupts running tasks and waits up to
     * 60 more, so the caller can block for about 120 seconds.
     */
    public void shutdownAndAwaitTermination() {
        mExecutionPool.shutdown();

        try {
            if (!mExecutionPool.awaitTermination(TIMEOUT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                mExecutionPool.shutdownNow();
                if (!mExecutionPool.awaitTermination(TIMEOUT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    System.err.println("Pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            mExecutionPool.shutdownNow();
            // Restores the interrupt flag, so the caller can still see that the wait was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}

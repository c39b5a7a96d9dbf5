/*
 * Delivers named notifications to registered observers by reflection. AddObserver records an
 * observer, the name of its public method that takes an NSNotification, a notification name and an
 * optional object filter. PostNotification walks every record on the posting thread and invokes
 * the matching methods in the order they were added. A failing or missing method is logged, and
 * delivery goes on to the rest.
 */
package com.telvator.bfglib;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted notification to the observers of its name, on the posting thread. An
 * observer names a public method of its own that takes the {@link NSNotification}.
 */
public class NSNotificationCenter
{
    private static final String TAG = NSNotificationCenter.class.getSimpleName();

    private static class Observation
    {
        final Object observer;
        final String methodName;
        final String name;
        final Object object;

        Observation(Object observer, String methodName, String name, Object object)
        {
            this.observer = observer;
            this.methodName = methodName;
            this.name = name;
            this.object = object;
        }
    }

    /**
     * Copy-on-write, so each post iterates a snapshot. Observers added during a delivery do not
     * join the post in progress.
     */
    private static final CopyOnWriteArrayList<Observation> sObservations = new CopyOnWriteArrayList<>();

    /**
     * @param object    when not null, only notifications posted with this object are delivered
     */
    public static void AddObserver(@NonNull Object observer, @NonNull String methodName, @NonNull String name, @Nullable Object object)
    {
        // Adding the same observer twice records it twice, and it is then called twice for each
        // post.
        sObservations.add(new Observation(observer, methodName, name, object));
    }

    public static void PostNotification(@NonNull String name, @Nullable Object object)
    {
        NSNotification notification = new NSNotification(name, object);
        for (Observation observation : sObservations)
        {
            // A record with no object matches any post of its name. Otherwise the posted object
            // must be equal to it, so a post with null reaches only records with no object.
            if (observation.name.equals(name) && (observation.object == null || observation.object.equals(object)))
            {
                try
                {
                    // getMethod finds only public methods, inherited ones included, whose single
                    // parameter is exactly NSNotification. The method is looked up again on every
                    // delivery.
                    Method method = observation.observer.getClass().getMethod(observation.methodName, NSNotification.class);
                    method.invoke(observation.observer, notification);
                }
                catch (InvocationTargetException ex)
                {
                    // The observer's own exception arrives wrapped, so its cause is what gets
                    // logged.
                    bfgLog.e(TAG, "Exception in " + observation.methodName + " for " + name, ex.getCause());
                }
                catch (Exception ex)
                {
                    // Other failures, such as a missing method or no access, are logged, and the
                    // loop goes on to the next record.
                    bfgLog.e(TAG, "Unable to deliver " + name + " to " + observation.methodName, ex);
                }
            }
        }
    }
}

package com.telvator.bfglib.bfgutils;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgSettings;

import java.util.HashMap;
import java.util.Locale;

/**
 * Performance Monitoring class used to track the start and stop of a particular section of code.
 */
public class PerfMon
{
    private static final String TAG = PerfMon.class.getSimpleName();

    private static final boolean SHOULD_LOG_START_TIME = false;

    private static boolean sIsEnabledHasBeenSet = false;
    private static boolean sIsEnabled = true;

    @NonNull
    private static HashMap<String, Long> sModuleTracking = new HashMap<>();

    /**
     * Call when a section to be tracked is starting. Record the start time to be logged by stop()
     * @param moduleName    Name of the code section being tracked - could be a module, class, or method
     */
    public static void start(@NonNull String moduleName)
    {
        bfgAssert.isNotNull(moduleName, "moduleName cannot be null in start");
        // Restarting the same name overwrites its earlier start time.
        sModuleTracking.put(moduleName, SystemClock.elapsedRealtime());
    }

    /***
     * Call when a section to be tracked is finished. Log its performance.
     * @param moduleName    Name of the code section being tracked - could be a module, class, or method
     */
    public static void stop(@NonNull String moduleName)
    {
        bfgAssert.isNotNull(moduleName, "moduleName cannot be null in stop");
        long currentTime = SystemClock.elapsedRealtime();
        // The setting is read on the first stop(), not on start(), and then cached for the
        // process.
        if (!sIsEnabledHasBeenSet)
        {
            sIsEnabled = bfgSettings.getBoolean("enablePerfMon", true);
            sIsEnabledHasBeenSet = true;
        }

        if (sIsEnabled)
        {
            Long startTime = sModuleTracking.get(moduleName);

            if (startTime != null)
            {
                // Elapsed realtime is monotonic, so the duration is never negative, for example
                // 1500 minus 1200 logs 300 ms.
                bfgLog.i(TAG, String.format(Locale.US, "%s completed in %d ms", moduleName, currentTime - startTime));
            }
            else
            {
                bfgLog.i(TAG, String.format(Locale.US, "Attempted to stop %s without starting it", moduleName));
            }
        }


        // The entry is removed even when logging is off, so the map does not grow.
        sModuleTracking.remove(moduleName);

    }
}

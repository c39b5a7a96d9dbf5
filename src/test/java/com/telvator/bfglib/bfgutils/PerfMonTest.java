/*
 * Checks PerfMon's log lines under the PerfMon tag. A stop after a start logs the elapsed
 * milliseconds, and a second stop finds no start because the first stop used it.
 */
package com.telvator.bfglib.bfgutils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PerfMonTest {
    @Test
    public void stopLogsTheTimeSinceStartOrThatThereWasNoStart() {
        bfgSettings.initialize(RuntimeEnvironment.getApplication());

        PerfMon.start("LoadLevel");
        // Exactly 250 ms is expected, so PerfMon reads a clock that idleFor advances, not wall
        // time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        PerfMon.stop("LoadLevel");
        PerfMon.stop("LoadLevel");

        assertEquals(List.of("LoadLevel completed in 250 ms", "Attempted to stop LoadLevel without starting it"),
                ShadowLog.getLogsForTag("PerfMon").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}

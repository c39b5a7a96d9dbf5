package com.telvator.bfglib.bfgutils;

import static org.junit.Assert.assertEquals;

import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * PerfMon reads its setting once a process, so this case has a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PerfMonDisabledTest {
    @Test
    public void nothingIsLoggedWhenThePerfMonSettingIsOff() {
        bfgSettings.initialize(RuntimeEnvironment.getApplication());
        bfgSettings.set("enablePerfMon", false);

        PerfMon.start("LoadLevel");
        PerfMon.stop("LoadLevel");
        PerfMon.stop("Unstarted");

        assertEquals(List.of(), ShadowLog.getLogsForTag("PerfMon"));
    }
}

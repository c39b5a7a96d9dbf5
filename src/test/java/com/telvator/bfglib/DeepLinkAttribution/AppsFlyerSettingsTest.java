/*
 * Checks that new startup settings switch AppsFlyer tracking while the app runs. After the
 * activity starts with a device id, the test stores an appsflyer date range and posts
 * BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED. A range that has ended stops the stub's tracking and
 * disables DeepLinkAttributionMgr, and a range covering the present resumes both.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.quadato.knittensinternal.KnittensMainActivity;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerSettingsTest {
    @Test
    public void newStartupSettingsStopAndResumeTracking() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c");
        Robolectric.buildActivity(KnittensMainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        DeepLinkAttributionMgr manager = DeepLinkAttributionMgr.getInstance();

        // 2001 to 2002 has ended before any current date, so this range must turn tracking off.
        updateDateRange("2001-01-01 00:00:00", "2002-01-01 00:00:00");
        assertTrue(AppsFlyerLib.getInstance().isTrackingStopped());
        assertFalse(manager.isEnabled());

        updateDateRange("2001-01-01 00:00:00", "2999-12-31 23:59:59");
        assertFalse(AppsFlyerLib.getInstance().isTrackingStopped());
        assertTrue(manager.isEnabled());
    }

    /**
     * Builds the table read from the appsflyer setting, with times as yyyy-MM-dd HH:mm:ss text.
     * The assertions follow the post without idling the main looper, so the change is expected to
     * apply before the post returns.
     */
    private static void updateDateRange(String start, String end) {
        Hashtable<String, Object> appsflyer = new Hashtable<>();
        appsflyer.put("start_datetime", start);
        appsflyer.put("end_datetime", end);
        bfgSettings.set("appsflyer", appsflyer);
        NSNotificationCenter.PostNotification("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
    }
}

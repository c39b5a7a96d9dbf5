/*
 * Checks DeepLinkAttributionMgr's public calls after a normal start with consent accepted. It
 * covers analytics and purchases recorded by the AppsFlyerLib stub, deep links handed on as
 * notifications, and device ids and developer keys looked up by vendor name. A second test expects
 * a settings date range that has ended to leave the manager disabled, with no vendor device id.
 * GameObserver is also used by AppsFlyerDeepLinkTest.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.quadato.knittensinternal.KnittensMainActivity;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkAttributionMgrTest {
    /**
     * Passed to NSNotificationCenter as a method name string, so onDeepLink must stay public and
     * take an NSNotification. Each notification's bfgDeepLinkHolder deepLink is appended as is,
     * null included.
     */
    public static class GameObserver {
        final List<String> deepLinks = new ArrayList<>();

        public void onDeepLink(NSNotification notification) {
            deepLinks.add(((bfgDeepLinkHolder) notification.getObject()).deepLink);
        }
    }

    @Test
    public void managerHandsEachCallToTheAppsFlyerPlugin() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c");
        Robolectric.buildActivity(KnittensMainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        GameObserver game = new GameObserver();
        NSNotificationCenter.AddObserver(game, "onDeepLink", bfgDeepLinkTracker.NOTIFICATION_DEEP_LINK_RECEIVED, null);
        DeepLinkAttributionMgr manager = DeepLinkAttributionMgr.getInstance();

        assertTrue(manager.isEnabled());
        manager.logAnalytic("level_up");
        manager.trackPurchase(1.99, "USD", "gems", "T1");
        // Without a currency the purchase is expected to be dropped, so only T1 is recorded. 1.99
        // becomes af_revenue, USD becomes af_currency, gems becomes af_content_id and T1 becomes
        // af_content_type, printed in key order.
        manager.trackPurchase(1.99, null, "gems", "T2");
        assertEquals(List.of("level_up {}", "af_purchase {af_content_id=gems, af_content_type=T1, af_currency=USD, af_revenue=1.99}"),
                AppsFlyerLib.getInstance().getTrackedEvents());

        manager.logDeepLink("knittens://shop", null, null, 8);
        // An empty link with an error text still posts a notification, and its deep link is null.
        manager.logDeepLink("", null, "no link", 8);
        assertEquals(Arrays.asList("knittens://shop", null), game.deepLinks);

        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(bfgManager.getBaseContext()), manager.getVendorDeviceId("appsflyer"));
        // An unknown vendor name gives a null device id, and a null vendor name gives a null
        // developer key.
        assertNull(manager.getVendorDeviceId("Tune"));
        assertEquals("YOUR_APPSFLYER_DEV_KEY", manager.getDeveloperKey(DeepLinkAttributionMgr.VENDOR_NAME_APPS_FLYER));
        assertNull(manager.getDeveloperKey(null));
    }

    @Test
    public void outsideTheSettingsDateRangeNothingIsEnabled() {
        bfgSettings.initialize(RuntimeEnvironment.getApplication());
        Hashtable<String, Object> appsflyer = new Hashtable<>();
        appsflyer.put("start_datetime", "2001-01-01 00:00:00");
        appsflyer.put("end_datetime", "2002-01-01 00:00:00");
        bfgSettings.set("appsflyer", appsflyer);

        // Built without idling the main looper, so the checks cover the state right after setup.
        Robolectric.buildActivity(KnittensMainActivity.class).setup();

        DeepLinkAttributionMgr manager = DeepLinkAttributionMgr.getInstance();
        assertFalse(manager.isEnabled());
        assertNull(manager.getVendorDeviceId("AppsFlyer"));
    }
}

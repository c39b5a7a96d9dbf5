/*
 * Runs the AppsFlyer plugin through a first launch. Events logged before the consent answer, and
 * after it while no device id exists, are held. They are sent in logging order once
 * BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE follows a device id. The install's first conversion
 * data posts one deferred-deep-link notification. Each purchase notification sequence adds an
 * af_purchase event, built from stored product information or from the Amazon purchase itself.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.quadato.knittensinternal.KnittensMainActivity;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.Purchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;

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
public class DeepLinkAttributionPluginAppsFlyerTest {
    /**
     * Registered by method name, so onDeferredDeepLink must stay public and take an
     * NSNotification; each call appends the holder's deepLink, null included.
     */
    public static class GameObserver {
        final List<String> deferredDeepLinks = new ArrayList<>();

        public void onDeferredDeepLink(NSNotification notification) {
            deferredDeepLinks.add(((bfgDeferredDeepLinkHolder) notification.getObject()).deepLink);
        }
    }

    @Test
    public void eventsWaitForConsentAndTrackingThenGoInOrderFollowedByPurchases() {
        GameObserver game = new GameObserver();
        // Registered before the activity starts, so the notification that follows the launch's
        // conversion data is not missed.
        NSNotificationCenter.AddObserver(game, "onDeferredDeepLink", bfgDeferredDeepLinkTracker.NOTIFICATION_DEFERRED_DEEP_LINK_RECEIVED, null);
        Robolectric.buildActivity(KnittensMainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        DeepLinkAttributionMgr.getInstance().logAnalytic("tutorial_done");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        DeepLinkAttributionMgr.getInstance().logAnalytic("level_up");
        // Consent is given, but with no device id yet tracking has not started.
        assertEquals(List.of(), AppsFlyerLib.getInstance().getTrackedEvents());

        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c");
        NSNotificationCenter.PostNotification("BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("tutorial_done {}", "level_up {}"), AppsFlyerLib.getInstance().getTrackedEvents());
        // The install's first conversion data has no deferred deep link to hand on.
        assertEquals(Arrays.asList((String) null), game.deferredDeepLinks);

        Hashtable<String, Object> gems = new Hashtable<>();
        // The price is given in millionths: 990000 / 1000000 = 0.99, the af_revenue expected
        // below, with USD as af_currency.
        gems.put("priceMicros", "990000");
        gems.put("currency", "USD");
        bfgPurchase.sharedInstance().putProductInformation("gems_100", gems);
        NSNotificationCenter.PostNotification("NOTIFICATION_PURCHASE_STARTED", null);
        NSNotificationCenter.PostNotification("NOTIFICATION_VERIFICATION_SUCCEEDED", "gems_100");
        // The order is started, then verified with the product id, then succeeded with a receipt.
        // The product id gives af_content_id and the purchase's GPA.1 gives af_content_type.
        NSNotificationCenter.PostNotification("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", new Purchase("GPA.1"));
        NSNotificationCenter.PostNotification("NOTIFICATION_PURCHASE_STARTED", null);
        NSNotificationCenter.PostNotification("NOTIFICATION_VERIFICATION_SUCCEEDED", "gems_500");
        // No product information is stored for gems_500, so its revenue of 4.99 and its id come
        // from the Amazon purchase, and af_currency is empty.
        NSNotificationCenter.PostNotification("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", new AmazonPurchase("R-1", "gems_500", 4.99));

        assertEquals(List.of("tutorial_done {}", "level_up {}",
                        "af_purchase {af_content_id=gems_100, af_content_type=GPA.1, af_currency=USD, af_revenue=0.99}",
                        "af_purchase {af_content_id=gems_500, af_content_type=R-1, af_currency=, af_revenue=4.99}"),
                AppsFlyerLib.getInstance().getTrackedEvents());
    }
}

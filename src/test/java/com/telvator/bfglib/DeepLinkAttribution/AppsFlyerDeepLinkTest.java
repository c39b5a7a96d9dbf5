/*
 * Opens KnittensMainActivity with VIEW intents for five links and checks which deep link each
 * resulting NOTIFICATION_DEEP_LINK_RECEIVED carries, collected in order by the GameObserver from
 * DeepLinkAttributionMgrTest.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.quadato.knittensinternal.KnittensMainActivity;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerDeepLinkTest {
    @Test
    public void linkThatOpensTheGameHandsOnItsDeepLink() {
        DeepLinkAttributionMgrTest.GameObserver game = new DeepLinkAttributionMgrTest.GameObserver();
        NSNotificationCenter.AddObserver(game, "onDeepLink", bfgDeepLinkTracker.NOTIFICATION_DEEP_LINK_RECEIVED, null);

        open("https://knittens.example/open?af_dp=knittens%3A%2F%2Fshop%2Fyarn");
        open("knittens://shop/yarn");
        open("https://knittens.example/promo");
        open("https://knittens.tlnk.io/promo?af_dp=knittens%3A%2F%2Fshop");
        open("shop/yarn");

        assertEquals(Arrays.asList("knittens://shop/yarn", "knittens://shop/yarn", null, null), game.deepLinks);
    }

    /**
     * A fresh activity per link gives a new intent, which the AppsFlyerLib stub reports only once;
     * idling runs the report it posts to the main looper.
     */
    private static void open(String link) {
        Robolectric.buildActivity(KnittensMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        shadowOf(getMainLooper()).idle();
    }
}

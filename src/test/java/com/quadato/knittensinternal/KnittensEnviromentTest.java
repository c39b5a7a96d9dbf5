/*
 * Robolectric tests of the flavour checks in KnittensEnviroment: the test build must read as
 * Google and prod and as none of the other stores or stages.
 */
package com.quadato.knittensinternal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnittensEnviromentTest {
    @Test
    public void flavourGoogleProdIsToldByEachDimension() {
        // The activity is set up first, so the checks have a running game to read from.
        Robolectric.buildActivity(KnittensMainActivity.class).setup();

        assertTrue(KnittensEnviroment.isGoogle());
        assertTrue(KnittensEnviroment.isProd());
        assertFalse(KnittensEnviroment.isAmazon());
        assertFalse(KnittensEnviroment.isQA());
        assertFalse(KnittensEnviroment.isQA2());
        assertFalse(KnittensEnviroment.isStaging());
    }

    @Test
    public void flavourIsReadWhenTheApplicationIdDiffersFromTheCodePackage() {
        final Activity game = Robolectric.buildActivity(KnittensMainActivity.class).setup().get();
        // Replaces UnityPlayer.currentActivity with an activity whose base context reports another
        // package name; isGoogle must still hold, so the flavour is not taken from that name.
        UnityPlayer.currentActivity = new Activity() {
            @Override
            public Context getBaseContext() {
                // UnityPlayer.currentActivity is a static field and is not restored after this
                // test.
                return new ContextWrapper(game) {
                    @Override
                    public String getPackageName() {
                        return "com.quadato.knittensinternal.qa";
                    }
                };
            }
        };

        assertTrue(KnittensEnviroment.isGoogle());
    }
}

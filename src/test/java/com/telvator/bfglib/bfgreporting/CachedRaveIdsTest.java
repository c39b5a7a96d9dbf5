/*
 * Checks that CachedRaveIds keeps the current and prior Rave ids in the CachedRaveIds preferences.
 * At start, the MidaLor stub's guest id becomes current and the id saved by an earlier run becomes
 * prior, and both are written back. A new id differing only in letter case changes nothing. A
 * different id moves the current one to prior, along with its guest state.
 */
package com.telvator.bfglib.bfgreporting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;

import com.quadato.knittensinternal.KnittensMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CachedRaveIdsTest {
    private static final String EARLIER_ID = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";

    @Test
    public void raveIdsRotateWhenTheUserChangesAndAreKeptAcrossRuns() throws Exception {
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("CachedRaveIds", Context.MODE_PRIVATE);
        // Saved with an authentication value of 2, yet the prior id is expected not to count as a
        // guest.
        saved.edit().putString("CurrentRaveId", EARLIER_ID).putInt("CurrentAuthentication", 2).commit();

        Robolectric.buildActivity(KnittensMainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        CachedRaveIds ids = CachedRaveIds.getInstance();
        String guestId = MidaLor.usersManager.getCurrent().getRaveId();

        assertEquals(guestId, ids.getCurrentRaveId());
        assertEquals(EARLIER_ID, ids.getPriorRaveId());
        assertTrue(ids.isCurrentGuest());
        assertFalse(ids.isCurrentAuthenticated());
        assertFalse(ids.isPriorGuest());
        assertEquals(guestId, bfgRaveInternal.sharedInstance().nonNullRaveId());
        // The ids reach the preferences some time after setup, so the test polls for them.
        awaitSaved(saved, guestId);
        assertEquals(EARLIER_ID, saved.getString("PriorRaveId", null));

        // The same id in upper case leaves the prior id and the guest state unchanged, so ids are
        // compared without regard to case.
        ids.setNewRaveId(new RaveUser(guestId.toUpperCase(), RaveUser.RaveUserState.PERSONALIZED));
        assertEquals(EARLIER_ID, ids.getPriorRaveId());
        assertTrue(ids.isCurrentGuest());

        ids.setNewRaveId(new RaveUser("ffeeddccbbaa99887766554433221100", RaveUser.RaveUserState.PERSONALIZED));
        assertEquals(guestId, ids.getPriorRaveId());
        assertTrue(ids.isCurrentPersonalized());
        assertTrue(ids.isPriorGuest());
    }

    /**
     * Polls up to 50 times, 100 ms apart (about five seconds), idling the main looper between
     * tries so posted work can save. It then asserts, so a timeout reports the value it found.
     */
    private static void awaitSaved(SharedPreferences saved, String raveId) throws InterruptedException {
        for (int i = 0; i < 50 && !raveId.equals(saved.getString("CurrentRaveId", null)); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(raveId, saved.getString("CurrentRaveId", null));
    }
}

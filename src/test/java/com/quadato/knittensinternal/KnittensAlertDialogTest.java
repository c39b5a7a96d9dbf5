/*
 * Robolectric test that an alert from KnittensAlertDialog.showAlert shows the given message,
 * ignores the back key, and runs its confirm callback and closes only when the positive button is
 * pressed.
 */
package com.quadato.knittensinternal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class KnittensAlertDialogTest {
    @Test
    public void onlyTheButtonClosesTheAlertAndConfirms() {
        // showAlert is given no context, so the game activity is set up before it.
        Robolectric.buildActivity(KnittensMainActivity.class).setup();
        AtomicBoolean confirmed = new AtomicBoolean();

        KnittensAlertDialog.showAlert("Knittens", "Out of yarn", "OK", () -> confirmed.set(true));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out of yarn", shadowOf(alert).getMessage().toString());

        alert.onBackPressed();
        // Idling lets any posted dismissal run before the checks, so a still-showing alert means
        // back really was ignored.
        shadowOf(getMainLooper()).idle();
        assertTrue(alert.isShowing());
        assertFalse(confirmed.get());

        // The positive button is the one labelled "OK" above; its click sets the flag and closes
        // the alert.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(confirmed.get());
        assertFalse(alert.isShowing());
    }
}

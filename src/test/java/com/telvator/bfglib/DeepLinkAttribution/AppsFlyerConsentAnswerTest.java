/*
 * Tests how the answer to the consent dialog shown when KnittensMainActivity starts decides which
 * analytics DeepLinkAttributionMgr passes on to AppsFlyerLib, whose recorded events the tests read
 * back. Each test drives the activity, the dialog buttons and the notifications in order. It idles
 * the main looper after each step so posted callbacks run, then compares only the events added
 * since setup. A decline drops events, an accepted later prompt sends new ones once a device id is
 * known, and an acceptance stored by an earlier run tracks with no dialog.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.quadato.knittensinternal.KnittensMainActivity;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerConsentAnswerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private int eventsBefore;

    /**
     * Runs before each test. A non-empty ANDROID_ID lets tracking start as soon as consent is
     * given, and the event count taken here makes each assertion look only at events the test
     * itself adds.
     */
    @Before
    public void device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c");
        eventsBefore = AppsFlyerLib.getInstance().getTrackedEvents().size();
    }

    @Test
    public void afterADeclineEventsAreDropped() {
        Robolectric.buildActivity(KnittensMainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // Logged before the dialog is answered, so the final check also shows that a held event is
        // dropped by the decline rather than sent.
        DeepLinkAttributionMgr.getInstance().logAnalytic("tutorial_done");

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        DeepLinkAttributionMgr.getInstance().logAnalytic("level_up");
        shadowOf(getMainLooper()).idle();

        assertEquals(eventsBefore, AppsFlyerLib.getInstance().getTrackedEvents().size());
    }

    @Test
    public void acceptingALaterPromptAfterADeclineSendsEventsAgain() {
        // Tracking starts only after the decline, once the device id is known.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        KnittensMainActivity game = Robolectric.buildActivity(KnittensMainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c");
        NSNotificationCenter.PostNotification("BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
        shadowOf(getMainLooper()).idle();

        // Clearing the stored answers makes the policies count as unanswered again, so
        // showPoliciesIfUnanswered shows a new dialog for the positive click below.
        app.getSharedPreferences("bfgGdprPolicies", Context.MODE_PRIVATE).edit().clear().commit();
        bfgGdprManager.showPoliciesIfUnanswered(game);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        DeepLinkAttributionMgr.getInstance().logAnalytic("level_up");

        List<String> events = AppsFlyerLib.getInstance().getTrackedEvents();
        // Only the event logged after acceptance appears; the {} is the empty value map the stub
        // prints after the event name.
        assertEquals(List.of("level_up {}"), events.subList(eventsBefore, events.size()));
    }

    @Test
    public void laterRunWithConsentGivenBeforeTracksWithoutAskingAgain() {
        // A stored first_launch and a stored true THIRDPARTYTARGETEDADVERTISING answer make this
        // start look like a later run by a user who already consented.
        bfgSettings.initialize(app);
        bfgSettings.set("first_launch", 1L);
        app.getSharedPreferences("bfgGdprPolicies", Context.MODE_PRIVATE).edit().putBoolean("THIRDPARTYTARGETEDADVERTISING", true).commit();

        Robolectric.buildActivity(KnittensMainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        DeepLinkAttributionMgr.getInstance().logAnalytic("level_up");

        // No dialog is shown at all: the stored answer is used without asking.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        List<String> events = AppsFlyerLib.getInstance().getTrackedEvents();
        assertEquals(List.of("level_up {}"), events.subList(eventsBefore, events.size()));
    }
}

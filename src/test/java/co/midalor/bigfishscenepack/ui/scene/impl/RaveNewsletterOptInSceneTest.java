/*
 * Robolectric tests of the newsletter opt-in scene, driven through the dialog it shows: controls
 * are found by view tag, answers are read from lines logged under the scene's tag, and completions
 * are counted through the scene's complete listener. One test follows an opt-in to a welcome view
 * in the same dialog that finishes the scene; the other checks that opting out, dismissing and
 * pressing back each log an opt-out.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.quadato.knittensinternal.KnittensMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RaveNewsletterOptInSceneTest {
    private KnittensMainActivity activity;
    /**
     * Shared by every scene a test shows, so a count of 1 after several scenes means only one
     * completion in all.
     */
    private final AtomicInteger completions = new AtomicInteger();

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(KnittensMainActivity.class).setup().get();
        // Runs the main looper's pending work, so startup posts have finished before any scene is
        // shown.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void optInIsSentAndTheWelcomeSceneInTheSameWindowEndsBackAtTheOpener() {
        Dialog window = showOptIn();
        View optIn = control(window, "newsletterOptIn");
        assertFalse(((TextView) optIn).getText().toString().isEmpty());

        optIn.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(answers().contains("Newsletter Opt In Successful"));
        // The opt-in button is gone from the same window, yet the scene has not completed: the
        // welcome view still has to be closed.
        assertNull(control(window, "newsletterOptIn"));
        assertEquals(0, completions.get());

        control(window, "welcomeDone").performClick();
        assertEquals(1, completions.get());
        assertFalse(window.isShowing());
    }

    @Test
    public void optOutDismissAndBackEachSendAnOptOut() {
        // Each showOptIn builds a new scene and window, so these two taps and the back press below
        // are three separate scenes.
        control(showOptIn(), "newsletterOptOut").performClick();
        control(showOptIn(), "optInDismissed").performClick();
        Dialog window = showOptIn();
        // Back on the third window also logs an opt-out and closes it.
        window.onBackPressed();
        shadowOf(getMainLooper()).idle();

        // Only the opt-in or opt-out result lines are kept, so other lines under the tag don't
        // upset the match.
        assertEquals(List.of("Newsletter Opt Out Successful", "Newsletter Opt Out Successful", "Newsletter Opt Out Successful"),
                answers().stream().filter(answer -> answer.matches("Newsletter Opt (In|Out) .*ful")).collect(Collectors.toList()));
        assertFalse(window.isShowing());
        // Back on whichever dialog was shown last, once the opt-out window has closed, leaves
        // exactly one completion across all three scenes.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(1, completions.get());
    }

    private Dialog showOptIn() {
        RaveNewsletterOptInScene scene = new RaveNewsletterOptInScene(activity);
        scene.setSceneCompleteListener(completions::incrementAndGet);
        scene.show();
        return ShadowDialog.getLatestDialog();
    }

    private static View control(Dialog window, String action) {
        // Searches the whole view tree of the dialog by tag and gives null when no view carries
        // it, which is how the opt-in test sees the button removed.
        return window.getWindow().getDecorView().findViewWithTag(action);
    }

    private static List<String> answers() {
        // Messages logged under the scene's simple class name, in the order ShadowLog kept them.
        return ShadowLog.getLogsForTag("RaveNewsletterOptInScene").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}

/*
 * Robolectric tests of bfglib's startup. The first checks that starting the game activity sets up
 * bfgManager, bfgSettings, first-launch state and deep-link attribution, and that each return to
 * the foreground posts a session-start notification. The others run
 * BackgroundInitialization.initializeSingletons on ClassDependency lists: a singleton runs only
 * after the names it depends on, an initializer that throws still lets its dependents run, and a
 * call from a thread other than the main one queues and runs nothing.
 */
package com.telvator.bfglib.BackgroundInitialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quadato.knittensinternal.KnittensMainActivity;
import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgAppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BackgroundInitializationTest {
    /**
     * Public, with a public one-argument method, because the notification center is given the
     * method only by its name, "onSessionStart".
     */
    public static class SessionObserver {
        int sessions = 0;

        public void onSessionStart(NSNotification notification) {
            sessions++;
        }
    }

    @Test
    public void appStartInitializesBfglibsSingletonsAndEachReturnStartsASession() {
        SessionObserver observer = new SessionObserver();
        // Registered before the activity starts, so the first session start is counted.
        NSNotificationCenter.AddObserver(observer, "onSessionStart", "bfg_session_start", null);
        ActivityController<KnittensMainActivity> game = Robolectric.buildActivity(KnittensMainActivity.class).setup();

        assertSame(game.get(), bfgManager.getParentViewController());
        assertSame(game.get().getApplication(), bfgManager.getBaseContext());
        assertTrue(bfgSettings.isInitialized());
        // A fresh Robolectric app is a first launch, and the first_launch setting has been
        // written.
        assertTrue(bfgAppUtils.isFirstLaunchSession());
        assertNotNull(bfgSettings.get("first_launch"));
        assertTrue(DeepLinkAttributionMgr.getInstance().isEnabled());
        assertEquals(1, observer.sessions);

        // Going through stop and restart counts as a new session, bringing the count to 2.
        game.pause().stop().restart().start().resume();
        assertEquals(2, observer.sessions);
    }

    @Test
    public void eachSingletonStartsOnlyAfterThoseItNames() {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        ArrayList<ClassDependency> singletons = new ArrayList<>();
        // Store names Settings and Rave, so it must run third; Settings and Rave name nothing and
        // may run in either order.
        singletons.add(new ClassDependency("game.Store", () -> order.add("Store"), "game.Settings", "game.Rave"));
        singletons.add(new ClassDependency("game.Settings", () -> {
            // The delay makes Settings finish after Rave, so a Store that didn't wait for it would
            // be recorded before Settings.
            sleep(100);
            order.add("Settings");
        }));
        singletons.add(new ClassDependency("game.Rave", () -> order.add("Rave")));

        new BackgroundInitialization().initializeSingletons(singletons);

        // The checks come straight after the call, so initializeSingletons must return only once
        // all three have run.
        assertEquals(3, order.size());
        assertEquals("Store", order.get(2));
        for (ClassDependency singleton : singletons) {
            assertTrue(singleton.hasBeenInitialized());
        }
    }

    @Test
    public void anInitializerThatThrowsDoesNotHoldUpTheStart() {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        ArrayList<ClassDependency> singletons = new ArrayList<>();
        singletons.add(new ClassDependency("game.Settings", () -> {
            throw new IllegalStateException("no settings file");
        }));
        singletons.add(new ClassDependency("game.Rave", () -> order.add("Rave"), "game.Settings"));
        // Set only after the call returns; the watchdog uses it to tell a finished call from a
        // hung one.
        AtomicBoolean finished = new AtomicBoolean();
        AtomicBoolean hung = new AtomicBoolean();
        // A watchdog: if the call is still running after 5 seconds it records the hang and marks
        // every singleton initialized to let the call return.
        new Thread(() -> {
            sleep(5000);
            if (!finished.get()) {
                hung.set(true);
                singletons.forEach(singleton -> singleton.mock_setHasBeenInitialized(true));
            }
        }).start();

        new BackgroundInitialization().initializeSingletons(singletons);
        finished.set(true);

        assertFalse(hung.get());
        // Rave ran although Settings threw, and nothing else was recorded.
        assertEquals(List.of("Rave"), order);
    }

    @Test
    public void offTheMainThreadNothingIsInitialized() throws Exception {
        ClassDependency settings = new ClassDependency("game.Settings", () -> { });
        ArrayList<ClassDependency> singletons = new ArrayList<>(List.of(settings));

        // Runs the call on a worker thread; join waits for it, so the checks see its final state.
        Thread worker = new Thread(() -> new BackgroundInitialization().initializeSingletons(singletons));
        worker.start();
        worker.join();

        // Off the main thread the singleton is neither queued nor run.
        assertFalse(settings.hasBeenQueuedToRun());
        assertFalse(settings.hasBeenInitialized());
    }

    /**
     * Turns the checked InterruptedException into an unchecked one so the lambdas above can call
     * it.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

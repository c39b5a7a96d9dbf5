/*
 * Tests how Gateway blocks and times threads. waitUntilOpen holds a thread until another thread
 * calls open. deferUntilOpen posts work to the main thread once the gateway opens, and runs it at
 * once when the gateway is already open. A waiter blocked past the deadlock timeout is reported
 * once by notification. Building a gateway whose name is on the suspend list sleeps for the random
 * slowdown.
 */
package com.telvator.bfglib.bfgutils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    public static class DeadlockObserver {
        /**
         * Filled while the test thread sleeps, so from another thread, hence the synchronized
         * list.
         */
        final List<Object> gateways = Collections.synchronizedList(new ArrayList<>());

        public void onDeadlockSuspected(NSNotification notification) {
            gateways.add(notification.getObject());
        }
    }

    @Before
    public void settings() {
        // Gateways read these once, so every test sets them before its first gateway.
        bfgSettings.initialize(RuntimeEnvironment.getApplication());
        // The 300 ms timeout against the test's 1000 ms sleep means over three timeouts pass, yet
        // only one report is expected.
        bfgSettings.set("gateway_deadlock_timeout_ms", 300);
        // Names are comma-separated; slowgate is slowed in the test below, so names match
        // regardless of case.
        bfgSettings.set("gateway_suspend_class_list", "SlowGate,Store");
        bfgSettings.set("random_slowdown_min_ms", 200);
        bfgSettings.set("random_slowdown_max_ms", 250);
    }

    @Test
    public void waiterIsReleasedWhenAnotherThreadOpens() throws Exception {
        Gateway gateway = new Gateway("Settings");
        CountDownLatch released = new CountDownLatch(1);
        new Thread(() -> {
            gateway.waitUntilOpen();
            released.countDown();
        }).start();

        // 100 ms without a release shows the waiter is really blocked before open is called.
        assertFalse(released.await(100, TimeUnit.MILLISECONDS));
        new Thread(gateway::open).start();
        assertTrue(released.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void deferredListenersRunOnTheMainThreadOnceOpen() throws Exception {
        Gateway gateway = new Gateway("Settings");
        List<Boolean> onMainThread = new ArrayList<>();
        gateway.deferUntilOpen(() -> onMainThread.add(bfgUtils.onUiThread()));

        Thread opener = new Thread(gateway::open);
        opener.start();
        opener.join();
        // Opening from another thread only posts the listener; it runs on the next idle of the
        // main looper.
        assertTrue(onMainThread.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(true), onMainThread);

        // The gateway is already open, so the work runs at once on the calling thread with no idle
        // needed.
        gateway.deferUntilOpen(() -> onMainThread.add(true));
        assertEquals(2, onMainThread.size());
    }

    @Test
    public void aLongWaitIsReportedOnceAsASuspectedDeadlock() throws Exception {
        DeadlockObserver observer = new DeadlockObserver();
        NSNotificationCenter.AddObserver(observer, "onDeadlockSuspected", Gateway.NOTIFICATION_DEADLOCK_SUSPECTED, null);
        Gateway gateway = new Gateway("Rave");
        Thread waiter = new Thread(gateway::waitUntilOpen);
        waiter.start();

        Thread.sleep(1000);
        assertEquals(1, observer.gateways.size());
        // The notification's object prints as the gateway name followed by @.
        assertTrue(observer.gateways.get(0).toString().startsWith("Rave@"));
        gateway.open();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void onlyListedGatewaysAreSlowedDown() {
        long start = System.nanoTime();
        new Gateway("slowgate");
        long slowMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        start = System.nanoTime();
        new Gateway("Settings");
        // The two-argument form with false is not slowed, even though Store is on the list.
        new Gateway("Store", false);
        long quickMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        // 200 ms is the slowdown minimum, and both quick gateways together must stay below it.
        assertTrue(slowMs >= 200);
        assertTrue(quickMs < 200);
    }
}

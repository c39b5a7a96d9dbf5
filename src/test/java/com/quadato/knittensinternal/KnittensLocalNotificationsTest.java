/*
 * Robolectric test of KnittensLocalNotifications from scheduling to clearing. A notification
 * scheduled for a time sets an alarm at that exact time. Firing the alarm's PendingIntent posts
 * nothing while the game is resumed, and posts the title and text on the default channel once it
 * is paused. Clearing by index and from the status bar then removes both the alarm and the
 * notification.
 */
package com.quadato.knittensinternal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class KnittensLocalNotificationsTest {
    @Test
    public void alarmPostsTheNotificationOnlyWhileTheGameIsNotInFront() throws Exception {
        ActivityController<KnittensMainActivity> game = Robolectric.buildActivity(KnittensMainActivity.class).setup();
        Context context = game.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // A minute ahead, so the time is in the future when it is scheduled.
        long when = System.currentTimeMillis() + 60_000;

        KnittensLocalNotifications.ScheduleLocalNotification(when, "Knittens", "Your yarn is ready", 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(when, alarm.getTriggerAtMs());

        // Sending the PendingIntent by hand fires the alarm without waiting; idling the main
        // looper lets its receiver run.
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        assertTrue(notifications.getAllNotifications().isEmpty());

        // Pausing takes the game out of the foreground, the only case in which the test expects a
        // notification.
        game.pause();
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("KnittensDefault", notification.getChannelId());
        assertEquals("Knittens", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your yarn is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Clearing index 7, the one given when scheduling, cancels that alarm.
        KnittensLocalNotifications.ClearNotificationsWithIdx(7);
        assertNull(alarms.getNextScheduledAlarm());
        KnittensLocalNotifications.RemoveNotificationFromStatusBar();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}

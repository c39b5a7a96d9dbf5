/*
 * Schedules, cancels and shows local notifications for the Unity app. ScheduleLocalNotification
 * sets an RTC_WAKEUP alarm whose broadcast comes back to this receiver with title and text extras.
 * onReceive then posts the notification, unless KnittensMainActivity reports itself in the
 * foreground. Alarms are keyed by the caller's id, so ClearNotificationsWithIdx rebuilds a
 * matching PendingIntent with the same id to cancel one. Every posted notification uses id 0, so a
 * new one replaces the previous one in the status bar.
 */
package com.quadato.knittensinternal;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

@SuppressLint("UnsafeProtectedBroadcastReceiver")
public class KnittensLocalNotifications extends BroadcastReceiver {
    /**
     * Extra keys shared by scheduling, which writes them, and onReceive, which reads them back.
     */
    public final static String NotificationTitleKey = "NotificationTitle";
    public final static String NotificationTextKey = "NotificationName";
    /**
     * Cached on the first schedule call; ClearNotificationsWithIdx looks up its own instance
     * instead.
     */
    private static AlarmManager alarmManager;

    /**
     * notificationTime is wall-clock milliseconds since the epoch, and the alarm wakes the device.
     */
    public static void ScheduleLocalNotification(long notificationTime, String notificationTitle, String notificationName, int notificationId) {

        Context context = UnityPlayer.currentActivity.getBaseContext();

        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        Intent notificationIntent = new Intent(context, KnittensLocalNotifications.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        notificationIntent.putExtra(NotificationTitleKey, notificationTitle);
        notificationIntent.putExtra(NotificationTextKey, notificationName);
        // The request code keeps alarms with different ids apart. Reusing an id updates the
        // existing PendingIntent's extras, and set then replaces that earlier alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, notificationTime, pending);
    }

    public static void ClearNotificationsWithIdx(int notificationId) {
        Context context = UnityPlayer.currentActivity.getBaseContext();

        Intent notificationIntent = new Intent(context, KnittensLocalNotifications.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Extras play no part in PendingIntent matching, so this intent without title or text
        // still matches the scheduled one when the id is equal.
        PendingIntent pending = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the pending alarm is removed; a notification already shown stays until
        // RemoveNotificationFromStatusBar clears it.
        alarmManager.cancel(pending);
    }

    public static void RemoveNotificationFromStatusBar() {
        Context context = UnityPlayer.currentActivity.getBaseContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only the ones posted here.
        notificationManager.cancelAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An alarm that fires while the app is in the foreground is dropped, not deferred.
        if (KnittensMainActivity.isForeground) {
            return;
        }
        String notificationTitle = intent.getStringExtra(NotificationTitleKey);
        String notificationText = intent.getStringExtra(NotificationTextKey);
        ShowNotification(context, notificationTitle, notificationText);
    }

    private static void ShowNotification(Context context, String notificationTitle, String notificationText) {
        // Same id is used for the builder and for the channel created below, so the notification
        // lands in that channel.
        String CHANNEL_ID = "KnittensDefault";

        final int soundId = R.raw.notification_sound;

        Drawable appIcon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        Bitmap bitmap = drawableToBitmap(appIcon);
        // On Android O and later the channel's sound and importance apply; the builder's sound,
        // priority and defaults take effect on older versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_sign)
                .setLargeIcon(bitmap)
                .setContentTitle(notificationTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setContentText(notificationText)
                .setChannelId(CHANNEL_ID)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId));

        Intent notificationIntent = new Intent(context, KnittensMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens KnittensMainActivity with CLEAR_TOP, so activities above an existing
        // instance are closed.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(intent);

        // Fixed id, so each new notification replaces the one currently shown.
        int notificationId = 0;

        // Get an instance of the Notification manager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android Oreo Notification Settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            String CHANNEL_NAME = "Knittens";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Creating a channel whose id already exists keeps that channel's earlier sound and
            // importance.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId), audioAttributes);
            notificationManager.createNotificationChannel(channel);
        }


        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification.when = System.currentTimeMillis();
        }

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Returns the bitmap behind a BitmapDrawable directly; any other drawable is drawn into a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes of zero or
        // less, so a 1x1 bitmap is used instead.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds match the canvas, so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}

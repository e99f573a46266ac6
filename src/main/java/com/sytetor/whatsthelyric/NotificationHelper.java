/*
 * Schedules and shows the daily reminder notification. The next fire time is kept in the default
 * shared preferences under "next_notification_time". getNextNotificationTime reads it and seeds it
 * to one day ahead on first use, and saveNextNotificationTime writes it. scheduleNotification sets
 * a wake-up alarm that broadcasts to WhatsTheLyricIntentReceiver at that time. showNotification
 * builds a notification that opens TitleActivity, and cancelNotification removes it by the same
 * notification ID.
 */
package com.sytetor.whatsthelyric;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.Date;

public class NotificationHelper {
    public static Date getNextNotificationTime(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long nextTimeMillis = preferences.getLong("next_notification_time", 0);

        // Zero means no time has been stored yet. The seeded time is saved, so later calls return
        // the same instant instead of moving it forward; for example, a first call at noon stores
        // and returns noon the next day.
        if(nextTimeMillis == 0) {
            // The default is to be 24 hours from now
            nextTimeMillis = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
            saveNextNotificationTime(context,new Date(nextTimeMillis));
        }

        return new Date(nextTimeMillis);
    }

    public static void saveNextNotificationTime(Context context, Date nextNotificationTime) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("next_notification_time",nextNotificationTime.getTime());
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a read that follows sees the new value.
        editor.apply();
    }

    public static void cancelNotification(Context context) {
        // cancel the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(4096);
    }

    public static void scheduleNotification(Context context, Date nextNotificationTime) {
        if(nextNotificationTime != null) {
            // A null time schedules nothing. The fixed request code and receiver intent give the
            // PendingIntent the same identity each time, so a new alarm replaces any earlier one
            // for it instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10000,
                    new Intent(context, WhatsTheLyricIntentReceiver.class), PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextNotificationTime.getTime(), pendingIntent);
        }
    }

    public static void showNotification(Context context) {
        // The message format takes the total level count from resources as its argument.
        final int puzzleCount = context.getResources().getInteger(R.integer.total_level_count);
        final String message = String.format(context.getString(R.string.view_notification_message), puzzleCount);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, TitleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext(), "whatlyric");
        mBuilder.setContentTitle(context.getString(R.string.view_notification_header));

        mBuilder.setContentText(message);

        mBuilder.setSmallIcon(R.drawable.advertisement_drawer);
        final Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher_icon);
        mBuilder.setLargeIcon(icon);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                    + context.getPackageName() + "/" + R.raw.notification));

        mBuilder.setWhen(System.currentTimeMillis());

        // Builds the notification and issues it.
        notificationManager.notify(4096,mBuilder.build());
    }
}

/*
 * Receiver for both boot completion and the notification alarm. After a boot it reschedules the
 * saved reminder time. When the alarm fires, it shows the reminder if the "notifications" setting
 * allows it (the default is on), then saves and schedules the next reminder one day later.
 */
package com.sytetor.whatsthelyric;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public class WhatsTheLyricIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Date nextNotificationTime = NotificationHelper.getNextNotificationTime(context);
            Date now = new Date();
            // coming back from boot, let's talk again in 10 minutes
            if (now.after(nextNotificationTime)) {
                nextNotificationTime = new Date(now.getTime() + (10 * 60 * 1000));
            }
            NotificationHelper.scheduleNotification(context, nextNotificationTime);
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean doNotify = preferences.getBoolean("notifications", true);

            // With notifications turned off nothing is rescheduled, so no further alarm is set
            // until the next boot.
            if(doNotify) {
                NotificationHelper.showNotification(context);
                // schedule the next one
                Date tomorrow = new Date(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
                NotificationHelper.saveNextNotificationTime(context, tomorrow);
                NotificationHelper.scheduleNotification(context, tomorrow);
            }

        }
    }
}

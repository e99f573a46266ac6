/*
 * Sends analytics events through the Facebook app-events logger and records each one as a
 * Crashlytics log line. Each method wraps its work in GdprManager.runWhenConsented with the
 * "app_analytics" key. Nothing is logged or sent unless that consent check lets the lambda run.
 * The context and arguments are captured by the lambda and used whenever it runs.
 */
package com.sytetor.whatsthelyric;

import android.content.Context;
import android.os.Bundle;

import app.drawables.GdprManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Analytics {
    public static void sendEvent(Context context, String category, String event, String label) {
        // The Crashlytics line only adds a breadcrumb to crash reports. The Facebook event uses
        // category as its event name and carries action and label as string parameters.
        GdprManager.runWhenConsented("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Send Event: category: " + category + " action: " + event + " label: " + label);
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            Bundle params = new Bundle();
            params.putString("action", event);
            params.putString("label", label);

            logger.logEvent(category, params);
        });
    }

    public static void sendTiming(Context context, String category, String event, String label, int timing) {
        GdprManager.runWhenConsented("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Send Timing: category: " + category + " action: " + event + " label: " + label + " Timing " + timing);

            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            Bundle params = new Bundle();
            params.putString("action", event);
            params.putString("label", label);

            // This overload passes timing as the event's numeric value to sum, widened from int to
            // double. It sends the same action and label parameters as sendEvent.
            logger.logEvent(category,timing, params);
        });
    }

    /**
     * Daily puzzles log "daily_level_end" and others "level_end". The level is sent as text, e.g.
     * level 3 becomes "3".
     */
    public static void sendLevelEnd(Context context, int levelId, boolean wasDailyPuzzle) {
        GdprManager.runWhenConsented("app_analytics", () -> {
            String logMessage = "Level End Event ";
            if (wasDailyPuzzle) {
                logMessage = "Daily Level End Event ";
            }
            FirebaseCrashlytics.getInstance().log(logMessage + levelId);

            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            Bundle params = new Bundle();
            params.putString("level", String.valueOf(levelId));
            String eventName = "level_end";
            if (wasDailyPuzzle) {
                eventName = "daily_level_end";
            }

            logger.logEvent(eventName, params);
        });
    }
    public static void sendScreenView(Context context, String screenName) {
        GdprManager.runWhenConsented("app_analytics", () -> {
            FirebaseCrashlytics.getInstance().log("Screen: " + screenName);
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            Bundle params = new Bundle();
            // Every screen is logged under the one event name "screen_view", and screens are told
            // apart only by this parameter.
            params.putString("screen", screenName);
            logger.logEvent("screen_view", params);
        });
    }
}

// Stand-in for Google Analytics: keeps the activities reported started; no analytics service here.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    /** Class names of the activities reported started, in order. */
    public final List<String> startedActivities = new ArrayList<>();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void reportActivityStart(Activity activity) {
        startedActivities.add(activity.getClass().getName());
        Log.i("GoogleAnalytics", "activity start " + activity.getClass().getName());
    }
}

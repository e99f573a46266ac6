// Stand-in for Firebase Analytics: keeps the collection flag and counts data resets; no Firebase service here.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    /** The last collection flag given, null until set. */
    public Boolean collectionEnabled;
    /** How many times the analytics data was reset. */
    public int resets;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebaseAnalytics", "collection enabled " + enabled);
    }

    /** Resets the analytics data. */
    public void resetAnalyticsData() {
        resets++;
        Log.i("FirebaseAnalytics", "analytics data reset");
    }
}

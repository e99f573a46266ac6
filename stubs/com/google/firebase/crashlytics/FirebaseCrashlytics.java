// Stand-in for Firebase Crashlytics: keeps the collection flag and the log lines; no Firebase service here.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** The last collection flag given, null until set. */
    public Boolean collectionEnabled;
    /** The lines logged for crash reports. */
    public final List<String> logs = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i("FirebaseCrashlytics", "collection enabled " + enabled);
    }

    /** Logs a line for crash reports. */
    public void log(String message) {
        logs.add(message);
        Log.i("FirebaseCrashlytics", message);
    }
}

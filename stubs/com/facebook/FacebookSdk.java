// Stand-in for the Facebook SDK's FacebookSdk: keeps the auto-log flag; no Facebook service here.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    /** The last auto-log flag given, null until set. */
    public static Boolean autoLogAppEventsEnabled;

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
        Log.i("FacebookSdk", "auto log app events " + enabled);
    }
}

// Stand-in for the AppLovin SDK's AppLovinPrivacySettings: keeps the user consent flag; no AppLovin service here.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    /** The last consent given, null until set. */
    public static Boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
        Log.i("AppLovinPrivacySettings", "user consent " + consent);
    }
}

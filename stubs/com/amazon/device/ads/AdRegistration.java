// Stand-in for the Amazon Publisher Services AdRegistration: keeps the app key and ad network info; no Amazon ad service here.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

public final class AdRegistration {
    public static String appKey;
    public static DTBAdNetworkInfo adNetworkInfo;

    private static final AdRegistration INSTANCE = new AdRegistration();

    public static AdRegistration getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
        Log.i("AdRegistration", "app key " + appKey);
        return INSTANCE;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
        Log.i("AdRegistration", "ad network " + info.getAdNetwork());
    }
}

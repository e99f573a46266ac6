// Stand-in for the Google Mobile Ads SDK's MobileAds: initialisation completes on the main looper and calls the listener; no ad network here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MobileAds {
    /** Whether initialize has completed. */
    public static boolean initialized;

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(InitializationStatus status);
    }

    /** The status handed to the listener: no mediation adapters here. */
    public static final class InitializationStatus {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            Log.i("MobileAds", "initialized");
            listener.onInitializationComplete(new InitializationStatus());
        });
    }
}

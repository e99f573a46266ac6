// Stand-in for the maker's advertising library AdManager: keeps its listener and load requests; no ad network, so no ad is ever loaded or shown.
package com.sytetor.advertising;

import android.app.Activity;
import android.util.Log;

public class AdManager {

    public interface AdManagerListener {
        void onInterstitialAdClosed();

        void onRewardAdLoaded();

        void onRewardAdSuccess();

        void onRewardAdFailure();
    }

    public AdManagerListener listener;
    public boolean tablet;
    public int rewardedLoads;
    public int interstitialLoads;

    public AdManager(Activity activity, AdManagerListener listener) {
        this.listener = listener;
    }

    public AdManager(Activity activity, boolean tablet) {
        this.tablet = tablet;
    }

    public void setAdManagerListener(AdManagerListener listener) {
        this.listener = listener;
    }

    public void loadRewardedAd() {
        rewardedLoads++;
        Log.i("AdManager", "rewarded ad requested: no ad network");
    }

    public void loadInterstitialAd() {
        interstitialLoads++;
        Log.i("AdManager", "interstitial ad requested: no ad network");
    }

    /** Shows a loaded full screen ad; none is ever loaded here. */
    public boolean showFullScreenAd(Activity activity) {
        Log.i("AdManager", "no full screen ad to show");
        return false;
    }
}

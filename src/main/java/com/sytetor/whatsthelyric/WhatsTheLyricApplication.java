/*
 * Application object that lazily builds the game's shared model objects and sets up advertising.
 * Each getter calls initialize on first use. initialize creates the DLC catalog, the progress
 * manager built on it, the coin wallet and the sale manager, loads the sounds and then sets
 * initialized. onCreate sets up PurchasePreferences. setAdManager registers the ad SDKs and loads
 * rewarded and interstitial ads once Mobile Ads has finished initializing.
 */
package com.sytetor.whatsthelyric;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.sytetor.advertising.AdManager;
import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.model.CoinWallet;
import com.sytetor.whatsthelyric.model.DlcCatalog;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.model.SaleManager;
import com.sytetor.whatsthelyric.startup.SoundManager;
import com.google.android.gms.ads.MobileAds;

public class WhatsTheLyricApplication extends Application {
    private DlcCatalog productCatalog = null;
    private ProgressManager progress = null;
    private CoinWallet wallet = null;
    private SaleManager saleManager = null;
    protected AdManager adManager;
    private boolean initialized = false;

    public AdManager getAdManager() {
        return adManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    public CoinWallet getWallet() {
        if(initialized == false) {
            initialize();
        }
        return wallet;
    }

    public DlcCatalog getProductCatalog() {
        if(initialized == false) {
            initialize();
        }
        return productCatalog;
    }

    public ProgressManager getProgress() {
        if(initialized == false) {
            initialize();
        }
        return progress;
    }

    public SaleManager getSaleManager() {
        if (initialized == false) {
            initialize();
        }
        return saleManager;
    }

    public void initialize() {
        // Order matters: ProgressManager is built from the catalog created just before it. Calling
        // initialize again builds new instances and replaces the ones handed out earlier.
        productCatalog = new DlcCatalog(this);
        progress = new ProgressManager(this,productCatalog);
        wallet = new CoinWallet(this);
        saleManager = new SaleManager(this);
        SoundManager.loadSounds(this);
        initialized = true;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
        // Initialize the Mobile Ads SDK.
        if(this.adManager != null) {
            AdRegistration.getInstance("YOUR_AMAZON_APP_KEY", this);
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.ADMOB));

            // Ad loading waits until the SDK reports that initialization is done, and the callback
            // uses the adManager that was passed in. A null manager skips all ad setup.
            MobileAds.initialize(this, initializationStatus -> {
                adManager.loadRewardedAd();
                adManager.loadInterstitialAd();
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PurchasePreferences.init(this);
    }
}

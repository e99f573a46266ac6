/*
 * Title screen. onCreate sets up consent handling, creates the shared ad manager once per
 * application, starts a billing service that dismisses the sale when ready, and wires the menu
 * buttons. A toolbar panel slides in and out through toggleSlide, with menuOpen tracking which way
 * the next slide goes. Each resume registers the sign-in listener again and syncs the sign-in
 * icon, refreshes the sale, hands out the daily reward when available and schedules the next
 * reminder notification. On Amazon builds the purchase and sign-in buttons are hidden.
 */
package com.sytetor.whatsthelyric;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.drawables.ConsentDialog;
import app.drawables.GdprManager;
import app.games.AuthStateListener;

import com.facebook.FacebookSdk;
import com.sytetor.advertising.AdManager;
import com.sytetor.whatsthelyric.billing.BillingFactory;
import com.sytetor.whatsthelyric.billing.BillingService;
import com.sytetor.whatsthelyric.model.CoinWallet;
import com.sytetor.whatsthelyric.model.SaleManager;
import com.sytetor.whatsthelyric.startup.SoundManager;
import com.sytetor.whatsthelyric.ui.AboutDialog;
import com.sytetor.whatsthelyric.ui.NotificationsDialogFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;

public class TitleActivity extends BillingActivity {
    /**
     * Starts closed and is flipped by toggleSlide each time it starts a slide.
     */
    private boolean menuOpen = false;
    private FirebaseAnalytics analytics;
    private RelativeLayout slidePanel;
    private LinearLayout toolbar;
    private CoinWallet rewards;
    private SaleManager gameStore;

    private BillingService purchaseManager;

    /**
     * Translates the panel by targetOffset − currentOffset over 350 ms, then sets its bottom
     * margin to currentOffset. With a toolbar height of 120, opening translates by −120 and ends
     * with margin 0; closing translates by +120 and ends with margin −120.
     */
    private TranslateAnimation createSlideAnimation(final int targetOffset,
            final int currentOffset) {
        TranslateAnimation animation =
            new TranslateAnimation(0.0f, 0.0f, 0.0f, targetOffset - currentOffset);
        animation.setDuration(350);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before the margin moves, so the laid-out position takes
                // over exactly where the translation ended.
                slidePanel.clearAnimation();
                setBottomMargin(slidePanel, currentOffset);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        return animation;
    }

    private void toggleSlide() {
        TranslateAnimation animation;

        if (menuOpen) {
            animation = createSlideAnimation(0, toolbar.getHeight() * -1);
        } else {
            animation = createSlideAnimation(toolbar.getHeight() * -1, 0);
        }
        slidePanel.startAnimation(animation);
        // Flipped at once, not when the animation ends.
        menuOpen = !menuOpen;
    }

    private void setBottomMargin(View view, int bottomMargin) {
        // The cast requires margin layout params on the panel; requestLayout applies the new
        // margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        params.bottomMargin = bottomMargin;
        view.requestLayout();
    }

    /**
     * Turns on Firebase analytics, Crashlytics and Facebook automatic event logging. It is only
     * reached through the analytics consent callback below.
     */
    private void enableTracking() {
        analytics.setAnalyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);

        // Ad SDKs start with consent off. The advertising callback below applies the stored choice
        // once consent is granted.
        PrivacyCenterActivity.applyConsentToSdks(false, this);
        this.analytics = FirebaseAnalytics.getInstance(this);

        // Both callbacks are registered before GdprManager is created. The else branch of its
        // callback calls releasePendingCallbacks.
        GdprManager.runWhenConsented(getString(R.string.play_analytics_token), ( () -> enableTracking() ));

        GdprManager.runWhenConsented(getString(R.string.advertising_token), ( () -> {
            boolean result = GdprManager.hasConsent(getString(R.string.advertising_token));
            PrivacyCenterActivity.applyConsentToSdks(result, this);
        }));

        // The callback runs with the consent state known. Outside the EEA, with no stored choices,
        // both tokens are granted.
        new GdprManager(getSharedPreferences("GDPR_Manager", Context.MODE_PRIVATE), this, () -> {
            if (!GdprManager.isInEea() && GdprManager.getConsentMap().isEmpty()) {
                GdprManager.setConsent(getString(R.string.play_analytics_token), true);
                GdprManager.setConsent(getString(R.string.advertising_token), true);
            }

            WhatsTheLyricApplication application = (WhatsTheLyricApplication) getApplicationContext();
            // The ad manager lives on the application and is created only if none exists yet.
            if (application.getAdManager() == null) {
                AdManager adManager = new AdManager(this, getAdListener());
                application.setAdManager(adManager);
            }

            // The consent dialog appears only on a fresh start, not on recreation such as
            // rotation, and only when GdprManager says it is needed.
            if (savedInstanceState == null && GdprManager.needsConsentDialog()) {
                ConsentDialog consentDialog = new ConsentDialog();
                consentDialog.addCard(getResources().getStringArray(R.array.consent_toolbar_items));
                consentDialog.addCard(getResources().getStringArray(R.array.disclaimers_order));
                consentDialog.show(getFragmentManager(), "gdprDialog");
            } else {
                GdprManager.releasePendingCallbacks();
            }
        });

        rewards = ((WhatsTheLyricApplication)getApplicationContext()).getWallet();
        gameStore = ((WhatsTheLyricApplication)getApplicationContext()).getSaleManager();

        // A billing service separate from the inherited gamesService field. When it reports ready,
        // gameStore.dismiss() is called. onDestroy tears it down.
        this.purchaseManager = BillingFactory.create();
        this.purchaseManager.setReadyListener(ready -> {
            if (ready) {
                gameStore.dismiss();
            }
        });
        this.purchaseManager.start(this);

        final ImageButton btnPlay = findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(view -> startActivity(new Intent(this, MapActivity.class)));

        ImageButton btnPurchase = findViewById(R.id.btn_purchase);
        btnPurchase.setOnClickListener(view -> {
            // The purchase button does nothing while gamesService is null.
            if (gamesService != null) {
                launchPurchase();
            }
        });

        ImageButton btnSignIn = findViewById(R.id.btn_signin);
        btnSignIn.setImageResource(R.drawable.signed_out_google_play);

        // Amazon builds keep the purchase button's space (INVISIBLE) but drop the sign-in button
        // from the layout (GONE).
        if (StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON) {
            btnPurchase.setVisibility(View.INVISIBLE);
            btnSignIn.setVisibility(View.GONE);
        }

        // Does nothing while gamesService is null. On Google it toggles sign-in; on any other
        // store it opens the purchase flow.
        btnSignIn.setOnClickListener(view -> {
            if (gamesService == null) {
                return;
            }

            if (StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE) {
                if (gamesService.isSignedIn()) {
                    gamesService.signOut();

                    Toast.makeText(this, R.string.sign_out_successful_message,
                                Toast.LENGTH_LONG).show();

                    // The icon changes right after sign-out; after signIn it is updated only
                    // through stateListener.
                    btnSignIn.setImageResource(R.drawable.signed_out_google_play);
                } else {
                    gamesService.signIn();
                }
            } else {
                launchPurchase();
            }
        });

        // A launch tries sign-in unless the player signed out or cancelled sign-in before.
        if (gamesService != null) {
            gamesService.tryAutoSignIn();
        }

        slidePanel = findViewById(R.id.panel);
        toolbar = findViewById(R.id.toolbar);

        final ImageButton btnToolbar = findViewById(R.id.btn_toolbar);
        btnToolbar.setOnClickListener(view -> toggleSlide());
        // Focus landing on the toolbar button opens the panel, but focus never closes it.
        btnToolbar.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus && !menuOpen) {
                toggleSlide();
            }
        });

        ImageButton btnMute = findViewById(R.id.btn_mute);
        btnMute.setImageResource(SoundManager.isMuted() ? R.drawable.off :
                R.drawable.on);
        btnMute.setOnClickListener(view -> {
            SoundManager.toggleMute(this);
            btnMute.setImageResource(SoundManager.isMuted() ? R.drawable.off : R.drawable.on);
        });

        ImageButton btnHelp = findViewById(R.id.btn_help);
        btnHelp.setOnClickListener(view -> startActivity(new Intent(this, HelpActivity.class)));

        ImageButton btnAbout = findViewById(R.id.btn_about);
        btnAbout.setOnClickListener(view -> new AboutDialog(this).show());

        ImageButton btnSettings = findViewById(R.id.btn_setting);
        btnSettings.setOnClickListener(view -> startActivity(new Intent(this, SettingsActivity.class)));

        btnPlay.requestFocus();
    }

    /**
     * The listener the shared AdManager starts with. No ad is shown from the title screen, and
     * GameActivity sets its own listener before it shows one, so every callback is empty.
     */
    private AdManager.AdManagerListener getAdListener() {
        return new AdManager.AdManagerListener() {
            @Override
            public void onInterstitialAdClosed() {
            }

            @Override
            public void onRewardAdLoaded() {
            }

            @Override
            public void onRewardAdSuccess() {
            }

            @Override
            public void onRewardAdFailure() {
            }
        };
    }

    @Override
    protected void onDestroy() {
        // No null check is needed: onCreate always creates purchaseManager.
        purchaseManager.onDestroy();
        if (gamesService != null) {
            gamesService.onStart();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the panel and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleSlide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only Google builds change the icon, since the button is gone on Amazon.
     */
    private AuthStateListener stateListener = signedIn -> {
        if (StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE) {
            ImageButton btnSignIn = findViewById(R.id.btn_signin);
            if (signedIn) {
                btnSignIn.setImageResource(R.drawable.google_play_services);
            } else {
                btnSignIn.setImageResource(R.drawable.signed_out_google_play);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();

        if (gamesService != null) {
            // Removed on pause and added again on resume, so the listener only runs while the
            // screen is in front.
            gamesService.removeListener(stateListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gamesService != null) {
            gamesService.addListener(stateListener);
            // Changes while paused (the sign-in result among them) are not heard, so the icon
            // follows the current state.
            stateListener.onAuthStateChanged(gamesService.isSignedIn());
        }

        // The sale is fetched again on every resume.
        gameStore.fetchSale(getApplicationContext());
        // The reward is claimed as soon as its dialog is shown. The next notification moves to now
        // plus one day.
        if (rewards.isDailyRewardAvailable()) {
            NotificationsDialogFragment dialog = new NotificationsDialogFragment();
            dialog.show(getSupportFragmentManager(), "reward_dialog");

            SoundManager.play(this, R.raw.song_complete);
            rewards.claimDailyReward();

            // Cancel the current notification and reschedule for another 24 hours
            NotificationHelper.cancelNotification(getApplicationContext());
            // INTERVAL_DAY is 24 hours in milliseconds, so the next reminder is set for one day
            // after the claim.
            NotificationHelper.saveNextNotificationTime(this,
                    new Date(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY));
        }

        // Schedule the notification for the saved next notification time
        Date nextNotificationDateTime = NotificationHelper.getNextNotificationTime(this);
        // Runs on every resume, with or without a claimed reward, using the saved time.
        NotificationHelper.scheduleNotification(getApplicationContext(), nextNotificationDateTime);
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        Analytics.sendScreenView(this, "TitleActivity");
    }
}

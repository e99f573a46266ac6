/*
 * Result screen shown after a song is solved. It reads the current category and song from the
 * shared progress and shows the song name, level number, category and the coins passed in the
 * intent extras. It slides its four panels in one after another, with sounds. When the last panel
 * has landed, reportAchievements sends percentages to the games service inherited from
 * BillingActivity. From the 15th completed song on, Google store builds request an in-app review
 * until a preference flag records that one was launched.
 */
package com.sytetor.whatsthelyric;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.games.AchievementId;
import app.games.AreaResolver;

import com.sytetor.whatsthelyric.model.Album;
import com.sytetor.whatsthelyric.model.Category;
import com.sytetor.whatsthelyric.model.Level;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.startup.SoundManager;
import com.sytetor.whatsthelyric.ui.AutoResizeTextView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class SongCompleteActivity extends BillingActivity {
    private RelativeLayout titleLayout;
    private RelativeLayout statsLayout;
    private RelativeLayout coinsLayout;
    private RelativeLayout buttonsLayout;

    /**
     * Taken from the user_hint extra; when true, reportAchievements also unlocks the hint
     * achievement.
     */
    private boolean hintUsed = false;

    private AutoResizeTextView titleText;

    /**
     * Plays one sound when an animation starts and another when it ends. A sound id of -1 means no
     * sound at that point.
     */
    private class SoundAnimationListener implements Animation.AnimationListener {
        private int startSoundId;
        private int endSoundId;

        public SoundAnimationListener(int startSoundId, int endSoundId) {
            this.startSoundId = startSoundId;
            this.endSoundId = endSoundId;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (endSoundId != -1) {
                SoundManager.play(SongCompleteActivity.this, endSoundId);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (startSoundId != -1) {
                SoundManager.play(SongCompleteActivity.this, startSoundId);
            }
        }
    }

    /**
     * Nothing is sent unless gamesService exists and is signed in. Progress achievements are
     * percentages truncated to int. For example, 3 unlocked of a capped count of 12 gives 3 / 12 *
     * 100 = 25.
     */
    private void reportAchievements() {
        if (gamesService != null && gamesService.isSignedIn()) {
            ProgressManager gameData = ((WhatsTheLyricApplication)getApplicationContext()).getProgress();
            Album area = gameData.getCurrentArea();
            Category category = gameData.getCurrentCategory();

            // Respond to game achievements
            // Sent at 100 on every call.
            gamesService.unlockAchievement(AchievementId.FIRST_LEVEL, 100);
            // The cast truncates: 2 of 3 gives 66.66… and sends 66, not 67. If the capped count is
            // 0, the float division yields NaN or Infinity rather than throwing.
            gamesService.unlockAchievement(AchievementId.FIRST_CATEGORY,
                    (int)((float)category.getUnlockedCount()
                        / (float)category.getCappedSongCount() * 100.0f));
            if (hintUsed) {
                gamesService.unlockAchievement(AchievementId.HINT, 100);
            }

            // The achievement id is chosen from the area number. The percentage is owned over
            // track count, so 3 owned of 4 tracks sends 75.
            gamesService.unlockAchievement(AreaResolver.forLevel(area.getNumber()),
                    (int)((float)area.getOwnedCount()
                        / (float)area.getTrackCount() * 100.0f));
            // Completed songs over the unlocked total, so 20 of 40 sends 50.
            gamesService.unlockAchievement(AchievementId.GAME_COMPLETE,
                    (int)((float)gameData.getCompletedCount()
                        / (float)gameData.getUnlockedTotal() * 100.0f));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_complete);

        ProgressManager gameData = ((WhatsTheLyricApplication)getApplicationContext()).getProgress();
        Category category = gameData.getCurrentCategory();
        Level level = category.getCurrentSong();
        final String sku = level.getSku();

        int coinCount = 0;
        // With no extras, the screen shows +0 and treats the hint as unused.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            coinCount = extras.getInt("number_of_coins", 0);
            hintUsed = extras.getBoolean("user_hint", false);
        }
        String hashTagFeed = String.format(getString(R.string.level_complete_share_message),
                level.getImageName(), level.getLabel(), level.getYear());

        titleLayout = findViewById(R.id.layout_title);
        statsLayout = findViewById(R.id.layout_stats);
        coinsLayout = findViewById(R.id.layout_coins);
        buttonsLayout = findViewById(R.id.layout_buttons);

        titleText = findViewById(R.id.title);
        titleText.setText(level.getName());
        TextView subtitleText = findViewById(R.id.complete_subtitle);
        subtitleText.setText(hashTagFeed);
        TextView levelLabel = findViewById(R.id.level_label);
        levelLabel.setText(getString(R.string.app_level_prompt) + " " +
            String.valueOf(level.getLevelNumber()));
        TextView categoryText = findViewById(R.id.category);
        categoryText.setText(category.getName());
        TextView creditsText = findViewById(R.id.credits);
        // A count of 30 shows as +30.
        creditsText.setText(String.format("+%d", coinCount));

        final ImageButton btnBuy = findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(view -> {
            onAmazonBuy(sku);
            Analytics.sendEvent(getApplicationContext(), "app_flow", "amazon_buy_button_click", level.getName());
        });

        Button btnOk = findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> onBackPressed());
        btnOk.requestFocus();

        Configuration config = getResources().getConfiguration();
        // makeInAnimation's flag chooses entry from the left. Title and buttons always come from
        // the left; stats and coins do so only in portrait and come from the right otherwise.
        boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;

        // Timeline from start: title 0–250 ms, stats 250–500 ms, coins 500–1000 ms, buttons
        // 1000–1250 ms.
        Animation titleAnimation = AnimationUtils.makeInAnimation(this, true);
        titleAnimation.setDuration(250);
        // The title plays song_complete as it starts and level_complete as it lands. The stats and
        // coins panels each play level_complete when they land.
        titleAnimation.setAnimationListener(new SoundAnimationListener(R.raw.song_complete, R.raw.level_complete));

        Animation statsAnimation = AnimationUtils.makeInAnimation(this, isPortrait);
        statsAnimation.setDuration(250);
        statsAnimation.setStartOffset(250);
        statsAnimation.setAnimationListener(new SoundAnimationListener(-1, R.raw.level_complete));

        Animation coinAnimation = AnimationUtils.makeInAnimation(this, isPortrait);
        coinAnimation.setDuration(500);
        coinAnimation.setStartOffset(500);
        coinAnimation.setAnimationListener(new SoundAnimationListener(-1, R.raw.level_complete));

        Animation buttonAnimation = AnimationUtils.makeInAnimation(this, true);
        buttonAnimation.setDuration(250);
        buttonAnimation.setStartOffset(1000);
        // Only this listener reports, so achievements go out once per creation of the screen,
        // after the panel that finishes last at 1250 ms.
        buttonAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Report achievements once the button animation has finished
                reportAchievements();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        // All four animations start together; their start offsets, not the call order, create the
        // stagger.
        titleLayout.startAnimation(titleAnimation);
        statsLayout.startAnimation(statsAnimation);
        coinsLayout.startAnimation(coinAnimation);
        buttonsLayout.startAnimation(buttonAnimation);

        int playTimes = gameData.getCompletedCount();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Three conditions must all hold: at least 15 completed songs, no stored has_rated flag,
        // and the Google store build.
        if (playTimes >= 15 && !preferences.getBoolean("has_rated", false) &&
                StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE) {
            ReviewManager reviewManager = ReviewManagerFactory.create(this);
            reviewManager.requestReviewFlow().addOnCompleteListener(requestTask -> {
                // If the request fails, nothing is stored, and the next song completion tries
                // again.
                if (requestTask.isSuccessful()) {
                    reviewManager.launchReviewFlow(this, requestTask.getResult())
                            .addOnCompleteListener(launchTask -> {
                        // Written when the launch task completes, successful or not, so later
                        // completions skip the request.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("has_rated", true);
                        editor.apply();
                    });
                }
            });
        }
    }

    public void onAmazonBuy(String sku) {
        // Intentionally empty
    }

    @Override
    public void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        Analytics.sendScreenView(this, "SongCompleteActivity");
    }
}

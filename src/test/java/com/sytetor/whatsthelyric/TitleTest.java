/*
 * Drives the title screen and the screens reached from it (settings, privacy center, map, game)
 * through Robolectric, then checks the rules beneath them: stored GDPR consent, calls that wait
 * for consent, achievement replay after sign-in, the daily coin reward and the daily notification
 * alarm. setUp resets every static the code under test keeps, so nothing leaks from one test into
 * the next, and sets the SIM country to "us". The helpers start or open an activity and then drain
 * the main looper, so posted work such as dialogs, fragment transactions and queued callbacks has
 * run before any assertion. Several tests start TitleActivity twice to show that preferences
 * written by the first start shape the second.
 */
package com.sytetor.whatsthelyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.drawables.ConsentDialog;
import app.drawables.GdprManager;
import app.games.AchievementId;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sytetor.advertising.AdManager;
import com.sytetor.whatsthelyric.model.CoinWallet;
import com.sytetor.whatsthelyric.model.Level;
import com.sytetor.whatsthelyric.startup.SoundManager;
import com.unity3d.ads.metadata.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * The title screen through the real activities, then the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {
    /**
     * One day in milliseconds. Time checks compare against now plus DAY with a one-minute
     * tolerance, because the code and the test read the clock at slightly different moments.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private WhatsTheLyricApplication app;
    /**
     * Default shared preferences, where the code keeps keys such as daily_coin_reward,
     * notifications and next_notification_time.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (WhatsTheLyricApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A "us" SIM puts every test outside the EEA by default, so no consent dialog covers the
        // title screen; tests that need the dialog call sim("de") before starting an activity.
        sim("us");
        // As in a fresh process: GdprManager keeps its consent map and waiting calls in statics
        // with no reset of their own.
        GdprManager.getConsentMap().clear();
        // With callbacksReleased false, calls made through runWhenConsented wait in the queue
        // again until the next release instead of running or being dropped at once.
        ReflectionHelpers.setStaticField(GdprManager.class, "callbacksReleased", false);
        ((Queue<?>) ReflectionHelpers.getStaticField(GdprManager.class, "pendingCallbacks")).clear();
        // Recorded app events, the analytics collection flag, the signed-in account and the
        // per-account player records are all static, so each is emptied; a null collectionEnabled
        // means it was never set, which later asserts tell apart from FALSE.
        AppEventsLogger.EVENTS.clear();
        FirebaseAnalytics.getInstance(app).collectionEnabled = null;
        GoogleSignIn.account = null;
        Games.PLAYERS.clear();
    }

    /**
     * Sets the country ISO reported by the SIM through the telephony shadow; it must run before
     * the activity whose startup decides on consent.
     */
    private void sim(String country) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(country);
    }

    private static TitleActivity start() {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // what those steps posted, such as the consent flow and automatic sign-in.
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        idle();
        return title;
    }

    private static void idle() {
        // The main looper is paused under Robolectric, so posted runnables wait until this call
        // runs all of them that are due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener synchronously, and the idle then runs whatever the
        // listener posted.
        activity.findViewById(id).performClick();
        idle();
    }

    private static int icon(Activity activity, int id) {
        // Returns the resource id the button's current drawable was created from, so a state
        // change (mute, signed in or out) can be compared with R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Intent next(Activity activity) {
        // Removes and returns the next plain startActivity intent recorded on the activity, or
        // null when none is left, so each call consumes one.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails before building if the intent targets another class, so a wrong navigation shows
        // up as a class mismatch rather than a crash.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> events() {
        // Reduces the recorded event bundles to their _eventName values, in the order logged.
        return AppEventsLogger.EVENTS.stream().map(e -> e.getString("_eventName")).toList();
    }

    /** Answers the consent dialog's cards in order (true accepts) and presses Done. */
    private static void answer(Activity activity, boolean... accept) {
        ConsentDialog consent = (ConsentDialog) activity.getFragmentManager().findFragmentByTag("gdprDialog");
        Dialog dialog = consent.getDialog();
        ViewGroup cards = dialog.findViewById(R.id.gdprScrollViewLinearLayout);
        View done = dialog.findViewById(R.id.buttonDone);
        // Children are the explanation at index 0, one card per answer from index 1, and a
        // trailing space; answer(title, false, true) therefore expects 4 children and declines
        // card 1, then accepts card 2.
        assertEquals(accept.length + 2, cards.getChildCount()); // the explanation, the cards, a space
        for (int i = 0; i < accept.length; i++) {
            // Done stays hidden until every card has an answer, and an answered card turns
            // very_light_green whether it was accepted or declined.
            assertEquals(View.GONE, done.getVisibility());
            CardView card = (CardView) cards.getChildAt(i + 1);
            card.findViewById(accept[i] ? R.id.buttonAcceptCard : R.id.buttonDeclineCard).performClick();
            idle();
            assertEquals(activity.getColor(R.color.very_light_green), card.getCardBackgroundColor().getDefaultColor());
        }
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("gdprDialog"));
    }

    private static void assertAdConsent(boolean granted) {
        // One consent decision must reach every ad SDK: the AppLovin flag, two Unity metadata
        // keys, AdColony's GDPR string "1" or "0", and Facebook's data processing options, which
        // are empty when granted and hold one entry when not.
        assertEquals(granted, AppLovinPrivacySettings.hasUserConsent);
        assertEquals(granted, MetaData.COMMITTED.get("gdpr.consent"));
        assertEquals(granted, MetaData.COMMITTED.get("privacy.consent"));
        assertEquals(granted ? "1" : "0", AdColonyMediationAdapter.getAppOptions().consentStrings.get("GDPR"));
        assertEquals(granted ? 0 : 1, AdSettings.dataProcessingOptions.length);
    }

    // ---- Title screen ----

    @Test
    public void playOpensTheMap() {
        TitleActivity title = start();
        click(title, R.id.btn_play);
        assertEquals(MapActivity.class.getName(), next(title).getComponent().getClassName());
    }

    @Test
    public void consentInEeaIsAskedOnceAndReleasesWaitingCalls() {
        // A German SIM makes startup show the dialog; until it is answered the ad SDKs are
        // configured without consent, and the analytics event sent next waits in the queue.
        sim("de");
        TitleActivity title = start();
        assertAdConsent(false);
        Analytics.sendEvent(title, "app_flow", "title", "waiting");

        // The first card is analytics and the second advertising, as the hasConsent checks show.
        answer(title, false, true);
        assertFalse(GdprManager.hasConsent("app_analytics"));
        assertTrue(GdprManager.hasConsent("personalized_advertising"));
        // The waiting ad call got the stored consent; the waiting analytics events were dropped.
        assertAdConsent(true);
        // Because analytics was declined, the waiting event is dropped rather than logged, and the
        // collection flag is left untouched rather than set to FALSE.
        assertTrue(events().isEmpty());
        assertNull(FirebaseAnalytics.getInstance(app).collectionEnabled);

        // The answers persist, so a second start shows no dialog, applies the stored advertising
        // consent at once, and still drops new analytics events.
        TitleActivity later = start();
        assertNull(later.getFragmentManager().findFragmentByTag("gdprDialog"));
        assertAdConsent(true);
        Analytics.sendEvent(later, "app_flow", "title", "later");
        assertTrue(events().isEmpty());
    }

    @Test
    public void outsideEeaNoDialogAndBothConsentsGranted() {
        // Outside the EEA both consents are granted without asking, collection is switched on, and
        // the only event logged is one screen_view for TitleActivity.
        TitleActivity title = start();
        assertNull(title.getFragmentManager().findFragmentByTag("gdprDialog"));
        assertTrue(GdprManager.hasConsent("app_analytics"));
        assertTrue(GdprManager.hasConsent("personalized_advertising"));
        assertAdConsent(true);
        assertEquals(Boolean.TRUE, FirebaseAnalytics.getInstance(app).collectionEnabled);
        assertEquals(List.of("screen_view"), events());
        assertEquals("TitleActivity", AppEventsLogger.EVENTS.get(0).getString("screen"));
    }

    @Test
    public void privacyCenterListsConsentsAndAppliesNewAnswers() {
        TitleActivity title = start();
        click(title, R.id.btn_setting);
        // The privacy center is reached only through the title, then settings, then the
        // privacy_consent entry.
        SettingsActivity settings = open(SettingsActivity.class, next(title));
        click(settings, R.id.privacy_consent);
        PrivacyCenterActivity privacy = open(PrivacyCenterActivity.class, next(settings));

        // Startup stores an advertising id under "advertising_id"; each row's info text shows it
        // while that consent is on.
        String adId = app.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).getString("id", null);
        assertNotNull(adId);
        // list_dayorders holds one row per consent: analytics and advertising.
        LinearLayout rows = privacy.findViewById(R.id.list_dayorders);
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(app.getString(R.string.consent_on), text(rows.getChildAt(i), R.id.text_consent));
            assertTrue(text(rows.getChildAt(i), R.id.text_consent_info).contains(adId));
        }
        // The modified line contains the current year.
        assertTrue(text(privacy.getWindow().getDecorView(), R.id.text_modified).contains(
                String.valueOf(LocalDate.now().getYear())));

        // After btnBack the consent dialog sits on the privacy center, and declining both cards
        // revokes every consent.
        click(privacy, R.id.btnBack);
        answer(privacy, false, false);
        // The same two rows are refreshed in place: the revoked label and an empty info text, with
        // no advertising id.
        assertEquals(2, rows.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(app.getString(R.string.consent_revoked), text(rows.getChildAt(i), R.id.text_consent));
            assertEquals("", text(rows.getChildAt(i), R.id.text_consent_info));
        }
        // A revocation switches analytics collection and automatic Facebook event logging off
        // explicitly (FALSE, not null) and withdraws ad consent from every SDK.
        assertEquals(Boolean.FALSE, FirebaseAnalytics.getInstance(app).collectionEnabled);
        assertEquals(Boolean.FALSE, FacebookSdk.autoLogAppEventsEnabled);
        assertAdConsent(false);
        // After revoking, an alert titled consent_version_dialog_title is showing.
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(app.getString(R.string.consent_version_dialog_title), shadowOf(info).getTitle());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Plays the sign-in screen: its result reaches the activity with request code 9001. */
    private static void signInScreen(Activity activity, int resultCode, Intent data) {
        // Takes the pending startActivityForResult intent, checks it is the sign-in action, and
        // delivers the given result back to the activity as if the sign-in screen had finished.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        shadowOf(activity).receiveResult(signIn, resultCode, data);
        idle();
    }

    @Test
    public void signInReplaysQueuedAchievementsAndSignOutStopsAutoSignIn() {
        // Built without idling, so the unlock below is requested before any sign-in result arrives
        // and has to be queued.
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        title.gamesService.unlockAchievement(AchievementId.FIRST_LEVEL, 100);
        idle();
        // Nothing reached the games service while signed out.
        assertTrue(Games.PLAYERS.isEmpty());
        // A successful result carrying an account name signs in, changes the icon, and replays the
        // queued unlock with its 100 steps.
        signInScreen(title, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertEquals(R.drawable.google_play_services, icon(title, R.id.btn_signin));
        Games.Player player = Games.PLAYERS.get("player@example.com");
        assertTrue(player.unlocked.contains(AchievementId.FIRST_LEVEL.key));
        assertEquals(100, (int) player.steps.get(AchievementId.FIRST_LEVEL.key));

        // While signed in, btn_purchase opens the achievements screen directly.
        click(title, R.id.btn_purchase);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(title).getNextStartedActivityForResult().intent.getAction());

        // btn_signin while signed in signs out, shows a toast and switches the icon; the later
        // start() launching no sign-in screen shows that automatic sign-in is turned off
        // afterwards.
        click(title, R.id.btn_signin);
        assertNull(GoogleSignIn.account);
        assertEquals(app.getString(R.string.sign_out_successful_message), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.signed_out_google_play, icon(title, R.id.btn_signin));
        assertNull(shadowOf(start()).getNextStartedActivityForResult());

        // Signed out, the purchase button signs in first and then opens the achievements.
        click(title, R.id.btn_purchase);
        signInScreen(title, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(title).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cancelledSignInShowsMessageAndStopsAutoSignIn() {
        TitleActivity title = start();
        // The automatic sign-in launched by start() is cancelled: an error dialog shows
        // games_sign_in_failed, the icon shows signed out, and the next start does not try again.
        signInScreen(title, Activity.RESULT_CANCELED, null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.games_sign_in_failed), message.getText().toString());
        assertEquals(R.drawable.signed_out_google_play, icon(title, R.id.btn_signin));
        assertNull(shadowOf(start()).getNextStartedActivityForResult());
    }

    @Test
    public void mapReportsProgressOnlyToASignedInPlayer() {
        // Marks the first song of category 1 in area 1 as passed; opening the map while signed out
        // neither reports that progress nor launches a sign-in screen.
        app.getProgress().getArea(1).getCategory(1).getSong(1).markPassed();
        MapActivity map = open(MapActivity.class, new Intent(app, MapActivity.class));
        assertTrue(Games.PLAYERS.isEmpty());
        assertNull(shadowOf(map).getNextStartedActivityForResult());

        signInScreen(start(), Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        // Signing in replays nothing here, because the map queued nothing while signed out; only
        // reopening the map while signed in reports FIRST_LEVEL.
        assertTrue(Games.PLAYERS.isEmpty());
        open(MapActivity.class, new Intent(app, MapActivity.class));
        assertTrue(Games.PLAYERS.get("player@example.com").unlocked.contains(AchievementId.FIRST_LEVEL.key));
    }

    @Test
    public void adManagerIsMadeOnceAndALevelEndWithoutAdLoadsTheNextSong() {
        start();
        // The first start creates the ad manager with a listener and exactly one rewarded and one
        // interstitial load; a second start returns the same instance.
        AdManager ads = app.getAdManager();
        assertNotNull(ads.listener);
        assertEquals(1, ads.rewardedLoads);
        assertEquals(1, ads.interstitialLoads);
        start();
        assertEquals(ads, app.getAdManager());

        // In the game, help opens the hints screen for a result; returning the SKIP_HINT hint must
        // move the current song on even though no ad is shown.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Level song = app.getProgress().getCurrentCategory().getCurrentSong();
        click(game, R.id.button_help);
        Intent hints = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(hints, Activity.RESULT_OK, new Intent().putExtra("hint", "SKIP_HINT"));
        idle();
        assertNotEquals(song, app.getProgress().getCurrentCategory().getCurrentSong());
    }

    @Test
    public void dailyRewardComesADayAfterTheLastOne() {
        TitleActivity title = start();
        CoinWallet wallet = app.getWallet();
        int coins = wallet.getCoins();
        // The first start only records the reward time and shows no reward dialog, so the clock
        // starts before any coins are paid.
        assertTrue(prefs.contains("daily_coin_reward"));
        assertNull(title.getSupportFragmentManager().findFragmentByTag("reward_dialog"));

        // Backdating the last claim to a day and a minute ago makes the next start show the
        // dialog, pay config_daily_coins, play song_complete and schedule the next notification
        // one day ahead.
        prefs.edit().putLong("daily_coin_reward", System.currentTimeMillis() - DAY - 60000).commit();
        TitleActivity later = start();
        Dialog reward = ((androidx.fragment.app.DialogFragment) later.getSupportFragmentManager()
                .findFragmentByTag("reward_dialog")).getDialog();
        assertEquals(coins + app.getResources().getInteger(R.integer.config_daily_coins), wallet.getCoins());
        ShadowSoundPool sounds = shadowOf(
                (android.media.SoundPool) ReflectionHelpers.getStaticField(SoundManager.class, "soundPool"));
        assertTrue(sounds.wasResourcePlayed(R.raw.song_complete));
        long next = prefs.getLong("next_notification_time", 0);
        assertTrue(Math.abs(next - System.currentTimeMillis() - DAY) < 60000);
        // The saved next_notification_time and the alarm's trigger time must be the same value.
        assertEquals(next, alarm().triggerAtTime);

        CheckBox notifications = reward.findViewById(R.id.chkNotifications);
        // The notifications box starts checked; unchecking it writes notifications=false at once,
        // and the claimed reward is no longer available.
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertFalse(prefs.getBoolean("notifications", true));
        assertFalse(wallet.isDailyRewardAvailable());
    }

    private ScheduledAlarm alarm() {
        // getNextScheduledAlarm removes the alarm it returns, so a later call returns null unless
        // something new was scheduled.
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    private Notification posted() {
        // Returns the notification posted under id 4096, or null when none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4096);
    }

    @Test
    public void alarmPostsTheNotificationAndSchedulesTheNextOneADayOn() {
        start();
        // peekNextScheduledAlarm leaves the alarm in place so that fireAlarm can deliver it to its
        // receiver.
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(prefs.getLong("next_notification_time", 0), alarm.triggerAtTime);

        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        idle();
        // Firing it posts the notification with the header title, text mentioning
        // total_level_count and a tap that opens TitleActivity, then schedules and saves a new
        // alarm a day ahead.
        Notification notification = posted();
        Bundle extras = notification.extras;
        assertEquals(app.getString(R.string.view_notification_header), extras.getString(Notification.EXTRA_TITLE));
        assertTrue(extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(
                String.valueOf(app.getResources().getInteger(R.integer.total_level_count))));
        assertEquals(TitleActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        long next = alarm().triggerAtTime;
        assertTrue(Math.abs(next - System.currentTimeMillis() - DAY) < 60000);
        assertEquals(next, prefs.getLong("next_notification_time", 0));

        app.getSystemService(NotificationManager.class).cancelAll();
        // With notifications turned off, a broadcast straight to the receiver posts nothing and
        // schedules nothing; the earlier alarm was already removed by alarm(), so null proves no
        // new one.
        prefs.edit().putBoolean("notifications", false).commit();
        app.sendBroadcast(new Intent(app, WhatsTheLyricIntentReceiver.class));
        idle();
        assertNull(posted());
        assertNull(alarm());
    }

    @Test
    public void bootReschedulesAtTheSavedTimeOrTenMinutesAhead() {
        // A saved time five hours ahead is used as it is after boot; a saved time already past
        // (one second ago) is replaced by ten minutes from now.
        long saved = System.currentTimeMillis() + 5 * 3600000;
        NotificationHelper.saveNextNotificationTime(app, new Date(saved));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(saved, alarm().triggerAtTime);

        NotificationHelper.saveNextNotificationTime(app, new Date(System.currentTimeMillis() - 1000));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(Math.abs(alarm().triggerAtTime - System.currentTimeMillis() - 600000) < 60000);
    }

    @Test
    public void toolbarSlidesOpenAndShutByButtonAndMenuKey() {
        TitleActivity title = start();
        View panel = title.findViewById(R.id.panel);
        int height = title.findViewById(R.id.toolbar).getHeight();
        assertTrue(height > 0);
        // The panel starts hidden below the screen, its bottom margin minus the toolbar's height;
        // each toggle animates the margin, and idling for a second lets the animation finish.
        assertEquals(-height, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).bottomMargin);
        click(title, R.id.btn_toolbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).bottomMargin);
        // The menu key toggles the panel just as btn_toolbar does, here sliding it shut again.
        title.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-height, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).bottomMargin);
    }

    @Test
    public void muteTogglesIconAndSoundAndIsKeptAcrossStarts() {
        TitleActivity title = start();
        assertEquals(R.drawable.on, icon(title, R.id.btn_mute));
        // Muting swaps the icon and makes SoundManager play at volume 0 instead of skipping the
        // sound, so the first click playback has a left volume of 0.
        click(title, R.id.btn_mute);
        assertEquals(R.drawable.off, icon(title, R.id.btn_mute));
        SoundManager.play(title, R.raw.click);
        ShadowSoundPool sounds = shadowOf(
                (android.media.SoundPool) ReflectionHelpers.getStaticField(SoundManager.class, "soundPool"));
        assertEquals(0f, sounds.getResourcePlaybacks(R.raw.click).get(0).leftVolume, 0f);

        // After sounds are loaded again the mute setting is still in force, and unmuting restores
        // the on icon.
        app.initialize(); // the next process loads the sounds again
        TitleActivity later = start();
        assertEquals(R.drawable.off, icon(later, R.id.btn_mute));
        click(later, R.id.btn_mute);
        assertEquals(R.drawable.on, icon(later, R.id.btn_mute));
    }

    @Test
    public void helpAndAboutWithItsEulaAndPrivacyLink() throws Exception {
        TitleActivity title = start();
        click(title, R.id.btn_help);
        assertEquals(HelpActivity.class.getName(), next(title).getComponent().getClassName());

        click(title, R.id.btn_about);
        Dialog about = ShadowDialog.getLatestDialog();
        String version = text(about.getWindow().getDecorView(), R.id.version_info);
        String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Version " + name + "\n" + app.getString(R.string.copyright), version);
        // The EULA link opens a second dialog with real text, and its privacy link starts a view
        // intent for an https address from the title activity.
        about.findViewById(R.id.ad_eula).performClick();
        idle();
        Dialog eula = ShadowDialog.getLatestDialog();
        assertNotEquals(about, eula);
        assertTrue(text(eula.getWindow().getDecorView(), R.id.eulaText).length() > 100);
        eula.findViewById(R.id.privacyLink).performClick();
        Intent privacy = next(title);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());
    }

    // ---- Rules ----

    @Test
    public void gdprAsksInEeaUntilSeenKeepsConsentPerKeyAndResetsItOnANewVersion() {
        // In the EEA a fresh manager needs the dialog; once it is marked seen and answers are
        // stored, it no longer does.
        sim("de");
        SharedPreferences gdpr = app.getSharedPreferences("gdpr_rules", Context.MODE_PRIVATE);
        new GdprManager(gdpr, app, null);
        assertTrue(GdprManager.needsConsentDialog());
        GdprManager.setShowDialog(false);
        GdprManager.setConsent("a", true);
        GdprManager.setConsent("b", false);
        assertFalse(GdprManager.needsConsentDialog());

        // Emptying the in-memory map and making a new manager reloads both answers from
        // "gdpr_rules", so consent is kept per key.
        GdprManager.getConsentMap().clear();
        new GdprManager(gdpr, app, null);
        assertEquals(Map.of("a", true, "b", false), GdprManager.getConsentMap());
        assertFalse(GdprManager.needsConsentDialog());

        // Any stored version other than the current one resets every stored key to false and asks
        // again.
        gdpr.edit().putString("currentGDPRVersion", "older").commit();
        new GdprManager(gdpr, app, null);
        assertEquals(Map.of("a", false, "b", false), GdprManager.getConsentMap());
        assertTrue(GdprManager.needsConsentDialog());

        // Outside the EEA a new version keeps what was stored.
        GdprManager.setConsent("a", true);
        // With the user country set to US, the same version change keeps "a" at true and asks for
        // nothing.
        GdprManager.setUserCountry("US");
        gdpr.edit().putString("currentGDPRVersion", "older").commit();
        new GdprManager(gdpr, app, null);
        assertTrue(GdprManager.hasConsent("a"));
        assertFalse(GdprManager.needsConsentDialog());
    }

    @Test
    public void waitingCallsRunAtReleaseOnlyWithConsentAndLaterCallsAtOnce() {
        new GdprManager(app.getSharedPreferences("gdpr_rules", Context.MODE_PRIVATE), app, null);
        GdprManager.setConsent("yes", true);
        List<String> ran = new ArrayList<>();
        // Before a release every call waits in order, whatever its key.
        GdprManager.runWhenConsented("yes", () -> ran.add("yes1"));
        GdprManager.runWhenConsented("no", () -> ran.add("no1"));
        GdprManager.runWhenConsented("yes", () -> ran.add("yes2"));
        GdprManager.runWhenConsented("yes", () -> GdprManager.runWhenConsented("yes", () -> ran.add("queued while releasing")));
        assertTrue(ran.isEmpty());
        // Releasing runs the waiting calls whose key is consented, in queue order, and drops the
        // others; a call queued from inside a running callback still runs in the same release.
        GdprManager.releasePendingCallbacks();
        assertEquals(List.of("yes1", "yes2", "queued while releasing"), ran);
        // After the release, calls no longer wait: "no2" lacks consent and is dropped at once, so
        // granting "no" and releasing again does not bring it back.
        GdprManager.runWhenConsented("yes", () -> ran.add("yes3"));
        GdprManager.runWhenConsented("no", () -> ran.add("no2"));
        GdprManager.setConsent("no", true);
        GdprManager.releasePendingCallbacks();
        assertEquals(List.of("yes1", "yes2", "queued while releasing", "yes3"), ran);
    }

    @Test
    public void queuedAchievementsReplayOnceAndOnlyOnASuccessfulSignIn() {
        TitleActivity title = start();
        title.gamesService.unlockAchievement(AchievementId.FIRST_LEVEL, 100);
        title.gamesService.unlockAchievement(AchievementId.HINT, 5);
        idle();
        // Two unlocks wait; a result carrying only a statusMessage shows that message in a dialog
        // and replays nothing.
        signInScreen(title, Activity.RESULT_OK, new Intent().putExtra("statusMessage", "Network error"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Network error", message.getText().toString());
        assertTrue(Games.PLAYERS.isEmpty());

        Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com");
        // Two rounds of sign-in and sign-out on the same account each leave a record of exactly
        // FIRST_LEVEL unlocked with 100 steps; HINT with 5 appears in neither, and the second
        // round changes nothing.
        for (int i = 0; i < 2; i++) {
            click(title, R.id.btn_signin);
            signInScreen(title, Activity.RESULT_OK, account);
            Games.Player player = Games.PLAYERS.get("player@example.com");
            assertEquals(Map.of(AchievementId.FIRST_LEVEL.key, 100), player.steps);
            assertEquals(Set.of(AchievementId.FIRST_LEVEL.key), player.unlocked);
            click(title, R.id.btn_signin);
        }
    }

    @Test
    public void dailyRewardWaitsAFullDayFromTheLastClaim() {
        CoinWallet wallet = new CoinWallet(app);
        // A wallet with no stored claim time reports no reward.
        assertFalse(wallet.isDailyRewardAvailable());
        // A claim a day minus a minute ago is still too recent, while a day and a second ago makes
        // the reward available.
        prefs.edit().putLong("daily_coin_reward", System.currentTimeMillis() - DAY + 60000).commit();
        assertFalse(wallet.isDailyRewardAvailable());
        prefs.edit().putLong("daily_coin_reward", System.currentTimeMillis() - DAY - 1000).commit();
        assertTrue(wallet.isDailyRewardAvailable());
        int coins = wallet.getCoins();
        // Claiming adds config_daily_coins, makes the reward unavailable again, and the balance is
        // persisted, so a new wallet reads the same coins.
        wallet.claimDailyReward();
        assertEquals(coins + app.getResources().getInteger(R.integer.config_daily_coins), wallet.getCoins());
        assertFalse(wallet.isDailyRewardAvailable());
        assertEquals(wallet.getCoins(), new CoinWallet(app).getCoins());
    }

    @Test
    public void nextNotificationTimeDefaultsToADayAheadAndIsSavedOnce() {
        // With nothing saved, the first call returns now plus a day and saves it; the second call
        // returns that saved date instead of computing a new one.
        Date first = NotificationHelper.getNextNotificationTime(app);
        assertTrue(Math.abs(first.getTime() - System.currentTimeMillis() - DAY) < 60000);
        assertEquals(first.getTime(), prefs.getLong("next_notification_time", 0));
        assertEquals(first, NotificationHelper.getNextNotificationTime(app));
    }
}

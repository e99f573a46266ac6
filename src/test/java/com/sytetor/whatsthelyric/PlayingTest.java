/*
 * Robolectric tests that drive real activities through their views and intents, using shadows for
 * the main looper, sensors, logs and started activities. setUp fixes consent for a US user and
 * clears the recorded analytics events and signed-in players; tearDown clears consent and signs
 * out, because these are static and would otherwise leak into the next test. Screens are linked by
 * hand: a test takes the next started intent from one activity's shadow and builds the target from
 * it, or feeds a result back with receiveResult, then idles the looper so posted work runs. The
 * application's progress and wallet carry every step's effects into the later steps of the same
 * test.
 */
package com.sytetor.whatsthelyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.drawables.GdprManager;
import app.games.AchievementId;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.sytetor.whatsthelyric.model.Album;
import com.sytetor.whatsthelyric.model.Category;
import com.sytetor.whatsthelyric.model.Level;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.ui.MapMarker;
import com.sytetor.whatsthelyric.ui.SolutionView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Playing through the real screens as the app joins them: the map, a song list,
 * a level, hints, the results screen, progress across a restart and help.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayingTest {
    /**
     * The screens' shared progress and wallet are read and changed through this.
     */
    private WhatsTheLyricApplication app;

    @Before
    public void setUp() {
        app = (WhatsTheLyricApplication) RuntimeEnvironment.getApplication();
        // Analytics consent as the title screen records it outside the EEA.
        SharedPreferences gdpr = app.getSharedPreferences("GDPR_Manager", Context.MODE_PRIVATE);
        gdpr.edit().putString("UserCountry", "US").commit();
        // Built only for its static effect; the instance is not kept.
        new GdprManager(gdpr, app, null);
        GdprManager.setConsent("app_analytics", true);
        GdprManager.releasePendingCallbacks();
        // Clears events already recorded, so loggedLevelEnd sees only this test's.
        AppEventsLogger.EVENTS.clear();
        // Every test starts signed out; the results test signs in explicitly.
        GoogleSignIn.getClient(null, null).signOut();
        // Holds each signed-in player's unlocked achievements, keyed by account name.
        Games.PLAYERS.clear();
    }

    @After
    public void tearDown() {
        // Consent is static, so without this the next test would inherit it.
        GdprManager.getConsentMap().clear();
        GoogleSignIn.getClient(null, null).signOut();
    }

    @Test
    public void mapZoomsIntoAreasOpensCategoriesAndDlcAndBackLeavesFromTheWorldMap() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // It opens inside the current area, Harbor Town, whose categories are open.
        assertEquals(Arrays.asList(1, 2), markerIds(map));
        // The count label reads passed songs over total songs, 0 of 3 at the start.
        assertEquals("0/3", text(marker(map, 1), R.id.countLabel));
        // An open category starts the song list, carrying its category id.
        assertEquals(2, assertStarted(map, SongSelectActivity.class, marker(map, 2)).getIntExtra("category_id", 0));

        // Back from an area zooms out to the world map, which adds marker 7 and shows a total of
        // 0.
        map.findViewById(R.id.button_back).performClick();
        assertEquals(Arrays.asList(1, 2, 7), markerIds(map));
        assertEquals("0", text(map, R.id.text_count));
        // On the world map, locked marker 2 shows the stars needed, which is getMaxTotal.
        assertTrue(marker(map, 2).isLocked());
        assertEquals(String.valueOf(app.getProgress().getMaxTotal()), text(marker(map, 2), R.id.starsLabel));
        // Marker 7 stays unclickable until every base song is passed, as the next test shows.
        assertFalse(marker(map, 7).isClickable());

        // Rust Valley zooms in; its category is locked and opens the unlock screen.
        marker(map, 2).performClick();
        // A second of looper time lets the zoom finish before the markers are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(1, 2), markerIds(map));
        // A locked category opens the unlock screen instead of the song list.
        assertEquals(1, assertStarted(map, UnlockActivity.class, marker(map, 1)).getIntExtra("category_id", 0));

        map.findViewById(R.id.button_back).performClick();
        // The DLC toggle replaces the area markers with DLC markers 10 and 50.
        map.findViewById(R.id.button_dlc_toggle).performClick();
        assertEquals(Arrays.asList(10, 50), markerIds(map));
        assertEquals(10, assertStarted(map, DlcActivity.class, marker(map, 10)).getIntExtra("dlc_id", 0));

        // Back on the world map, rather than inside an area, finishes the activity.
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    @Test
    public void secretAreaDialogShowsOnceWhenEveryBaseSongIsDone() {
        for (Album area : app.getProgress().getAreas()) {
            for (Category category : area.getCategories()) {
                // The featured check sits in the loop condition, so a featured area's songs are
                // never marked; getSong returning null past the last song ends the loop.
                for (int id = 1; !area.isFeatured() && category.getSong(id) != null; id++) {
                    category.getSong(id).markPassed();
                }
            }
        }
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Idles so the dialog fragment shown during setup is committed before the lookup.
        idle();
        assertNotNull(map.getSupportFragmentManager().findFragmentByTag("Star_Mountain_Unlocked_Dialog"));
        assertFalse(marker(map, 7).isLocked());
        assertTrue(marker(map, 7).isClickable());

        // A second map must not show the dialog again, so the fact that it was shown has to
        // outlive the first activity.
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        idle();
        assertNull(map.getSupportFragmentManager().findFragmentByTag("Star_Mountain_Unlocked_Dialog"));
    }

    @Test
    public void songListShowsEachSongsStateAndOpensTheGameOnIt() {
        Category docks = app.getProgress().getArea(1).getCategory(1);
        // One passed song, one only seen and one untouched give the three row states.
        docks.getSong(1).markPassed();
        docks.getSong(2).markSeen();
        SongSelectActivity list = Robolectric.buildActivity(SongSelectActivity.class,
                new Intent(app, SongSelectActivity.class).putExtra("category_id", 1)).setup().get();
        assertEquals("Dock Songs", text(list, R.id.song_select_title));
        // Only passed songs count, so 1 of 3.
        assertEquals("1/3", text(list, R.id.category_label));

        ListView rows = list.findViewById(R.id.song_selection_grid);
        assertEquals(3, rows.getAdapter().getCount());
        // A null convertView makes the adapter build fresh rows.
        View seen = rows.getAdapter().getView(1, null, rows);
        View unseen = rows.getAdapter().getView(2, null, rows);
        assertEquals(app.getString(R.string.complete), text(rows.getAdapter().getView(0, null, rows), R.id.title));
        assertEquals("Level 2", text(seen, R.id.title));
        // A seen song shows its picture; an unseen one shows no bitmap and the placeholder
        // background.
        assertNotNull(thumbnail(seen));
        assertNull(thumbnail(unseen));
        assertEquals(R.drawable.unknownsong,
                shadowOf(unseen.findViewById(R.id.image).getBackground()).getCreatedFromResId());

        // Position 1 opens song 2: list positions start at 0 and song ids at 1.
        rows.performItemClick(seen, 1, 1);
        Intent game = shadowOf(list).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(2, game.getIntExtra("song_id", 0));
    }

    @Test
    public void playingALevelChecksTheAnswerCreditsOnceAndMovesThroughTheCategory() {
        // The game listens for shakes, so an accelerometer is added to the shadow sensor manager
        // before the game is built.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<GameActivity> controller = game(2, 1);
        GameActivity game = controller.get();
        Level neonGoat = app.getProgress().getArea(1).getCategory(2).getSong(1);
        assertEquals("Night Market - 1", text(game, R.id.song_subheader));
        // One blank slot per answer letter, eight in all.
        assertEquals("        ", solution(game));
        assertNotNull(((ImageView) game.findViewById(R.id.song_picture)).getDrawable());

        // A shake reorders the keys.
        String sorted = keyLetters(game);
        // 30 m/s² on x is about 3 g, far above resting gravity.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0}).build());
        // Compares every key's letters in id order, so any change in order fails the equality.
        assertFalse(sorted.equals(keyLetters(game)));

        // Fills every slot with the right letters in the wrong order.
        type(game, "GOATNEON");
        assertEquals("GOATNEON", solution(game));
        // The grid shakes (its first cell sits in the middle row, after two empty columns).
        assertNotNull(game.findViewById(0x1000 + 12 + 2).getAnimation());
        // A wrong answer neither passes the song nor opens the results screen.
        assertFalse(neonGoat.isPassed());
        assertNull(shadowOf(game).getNextStartedActivity());

        // The keyboard's button takes the letters back one by one, as does the rewind key.
        game.onKeyDown(KeyEvent.KEYCODE_MEDIA_REWIND, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_REWIND));
        // The rewind key removes one letter and seven button clicks remove the rest, emptying all
        // eight slots.
        for (int i = 0; i < 7; i++) {
            game.findViewById(8192).performClick();
        }
        assertEquals("        ", solution(game));
        // Every removed letter re-enables its key.
        for (TextView key : keys(game)) {
            assertTrue(key.isEnabled());
        }

        type(game, "NEONGOAT");
        assertTrue(neonGoat.isPassed());
        // Starting from 200 coins, the first solve adds 10.
        assertEquals(210, app.getWallet().getCoins());
        assertEquals(10, finishWithResults(game).getIntExtra("number_of_coins", -1));
        // Returning from the results screen moves the game to the next song of the category.
        assertEquals("Night Market - 2", text(game, R.id.song_subheader));
        assertTrue(loggedLevelEnd());

        type(game, "VELVETBUS");
        finishWithResults(game);
        // After this song the game finishes instead of moving on.
        assertTrue(game.isFinishing());

        // Solving it again credits nothing.
        game = game(2, 2).get();
        type(game, "VELVETBUS");
        assertEquals(0, finishWithResults(game).getIntExtra("number_of_coins", -1));
        // 220 is 200 plus 10 for each of the two first-time solves; the replay added nothing.
        assertEquals(220, app.getWallet().getCoins());
    }

    @Test
    public void hintsSpendCoinsOrOpenTheCoinStore() {
        GameActivity game = game(1, 1).get();
        Level tinKite = app.getProgress().getCurrentCategory().getCurrentSong();
        HintActivity hints = hints(game);
        // The hint screen shows the wallet, 200 at the start.
        assertEquals("200", text(hints, R.id.number_of_coins));
        // The price of that hint before it is bought.
        assertEquals("40", text(hints, R.id.text_roadie_hint_coins));

        useHint(game, hints, R.id.button_reveal_hint);
        // Removing the blanks leaves exactly one shown letter.
        assertEquals(1, solution(game).replace(" ", "").length());
        assertEquals(1, tinKite.getRevealedLetters().size());
        // Revealing a letter costs 60: 200 - 60 = 140.
        assertEquals("140", text(game, R.id.number_of_coins));

        useHint(game, hints(game), R.id.button_remove_hint);
        assertEquals(6, visibleKeys(game).size());
        assertTrue(tinKite.isRemoveHint());
        // Removing letters costs 30: 140 - 30 = 110.
        assertEquals(110, app.getWallet().getCoins());
        hints = hints(game);
        // A fresh hint screen disables remove once it has been used on this song.
        assertFalse(hints.findViewById(R.id.button_remove_hint).isEnabled());

        hints.findViewById(R.id.button_roadie_hint).performClick();
        // Two clicks charge once: 110 - 40 = 70, and the price then reads 0.
        hints.findViewById(R.id.button_roadie_hint).performClick();
        idle();
        assertEquals(70, app.getWallet().getCoins());
        assertEquals("0", text(hints, R.id.text_roadie_hint_coins));
        assertNotNull(hints.getSupportFragmentManager().findFragmentByTag("Critic_Opinion_Dialog"));

        hints.findViewById(R.id.button_share_hint).performClick();
        Intent chooser = shadowOf(hints).getNextStartedActivity();
        // The chooser wraps the real send intent as an extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Dock Songs"));
        // Sharing writes the song image into the app's files folder.
        assertTrue(new File(app.getFilesDir(), "Song_Image.png").length() > 0);

        // At 70 coins the skip is not affordable, so the coin store opens and the hint screen
        // stays open.
        hints.findViewById(R.id.button_skip_hint).performClick();
        assertEquals(AddCoinsActivity.class.getName(), shadowOf(hints).getNextStartedActivity().getComponent().getClassName());
        assertFalse(hints.isFinishing());

        app.getWallet().addCoins(100);
        // With 170 coins, skipping leaves 50, so a skip costs 120.
        useHint(game, hints, R.id.button_skip_hint);
        // A skipped song counts as seen, not passed, and the game moves on to song 2.
        assertTrue(tinKite.isSeen() && !tinKite.isPassed());
        assertEquals(50, app.getWallet().getCoins());
        assertEquals("Dock Songs - 2", text(game, R.id.song_subheader));
    }

    @Test
    public void resultsShowTheSongAndReportAchievementsWhenSignedIn() {
        // Signs in the shadow account whose name keys Games.PLAYERS below.
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        ProgressManager progress = app.getProgress();
        progress.setLevelNumber(1);
        progress.getCurrentCategory().setCurrentSong(2);
        // The results screen shows the current song, so level 1 song 2 is made current and passed.
        progress.getCurrentCategory().getCurrentSong().markPassed();
        // user_hint marks the level as solved with a hint, which the HINT achievement check
        // expects.
        Intent intent = new Intent(app, SongCompleteActivity.class).putExtra("number_of_coins", 10).putExtra("user_hint", true);
        SongCompleteActivity results = Robolectric.buildActivity(SongCompleteActivity.class, intent).setup().get();
        assertEquals("SALT ENGINE", text(results, R.id.title));
        assertEquals("Dock Songs", text(results, R.id.category));
        assertEquals("Level 2", text(results, R.id.level_label));
        // The credits label echoes number_of_coins.
        assertEquals("+10", text(results, R.id.credits));

        // Two seconds of looper time let delayed achievement reporting run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Games.Player player = Games.PLAYERS.get("player@example.com");
        assertTrue(player.unlocked.contains(AchievementId.FIRST_LEVEL.key));
        assertTrue(player.unlocked.contains(AchievementId.HINT.key));
        // One song done: below the 15 that start the review flow.
        assertEquals(0, reviewRequests());

        results.findViewById(R.id.btn_ok).performClick();
        assertTrue(results.isFinishing());

        // With all 15 songs done the review flow is asked for. No Play Store here: the request
        // fails, "has_rated" stays unset, and the next song asks again.
        for (int area : new int[] {1, 2, 7})
            for (Category category : progress.getArea(area).getCategories())
                for (int song = 1; category.getSong(song) != null; song++)
                    category.getSong(song).markPassed();
        // Each new results screen asks once more: one request after the first screen, two after
        // the second.
        for (int i = 1; i <= 2; i++) {
            Robolectric.buildActivity(SongCompleteActivity.class, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(i, reviewRequests());
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("has_rated", false));
    }

    private static long reviewRequests() {
        // Counts review requests by the PlayCore log lines that mention requestInAppReview.
        return ShadowLog.getLogsForTag("PlayCore").stream().filter(log -> log.msg.contains("requestInAppReview")).count();
    }

    @Test
    public void progressComesBackAfterARestart() {
        GameActivity game = game(2, 1).get();
        // Reveals one letter of the market's first song.
        useHint(game, hints(game), R.id.button_reveal_hint);
        String shown = solution(game);
        // shown.trim() is the single revealed letter, and its index in shown is its slot. That
        // character is deleted from the answer, so if slot 3 shows N, the typed text is NEOGOAT.
        type(game, new StringBuilder("NEONGOAT").deleteCharAt(shown.indexOf(shown.trim())).toString());
        finishWithResults(game);
        // Copied before the restart, so it can be compared with what is reloaded afterwards.
        List<Integer> revealed = new ArrayList<>(app.getProgress().getCurrentCategory().getSong(1).getRevealedLetters());
        // Then Rust Valley, picked on the world map, and a hint on its first song.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.findViewById(R.id.button_back).performClick();
        // Zooms into Rust Valley, making area 2 current.
        marker(map, 2).performClick();
        // Category 1 here belongs to area 2, the current area.
        game = game(1, 1).get();
        useHint(game, hints(game), R.id.button_remove_hint);

        // Runs the application's initialization again, as a restart does, and the asserts then
        // read the reloaded progress.
        app.initialize();
        ProgressManager progress = app.getProgress();
        assertEquals(2, progress.getCurrentArea().getNumber());
        assertEquals(2, progress.getArea(1).getCurrentCategory().getNumber());
        Category market = progress.getArea(1).getCategory(2);
        assertTrue(market.getSong(1).isPassed() && market.getSong(2).isSeen() && !market.getSong(2).isPassed());
        assertEquals(1, revealed.size());
        // The same revealed positions come back after the restart.
        assertEquals(revealed, market.getSong(1).getRevealedLetters());
        assertTrue(progress.getCurrentCategory().getSong(1).isRemoveHint());
        // 200, minus 60 for the reveal, plus 10 for the solve, minus 30 for the remove, gives 120.
        assertEquals(200 - 60 + 10 - 30, app.getWallet().getCoins());

        // The game, started again without extras, shows the current song as it was left.
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("Quarry - 1", text(game, R.id.song_subheader));
        // After the remove hint, only as many keys as COPPEROWL has letters, 9, stay visible.
        assertEquals("COPPEROWL".length(), visibleKeys(game).size());
    }

    @Test
    public void helpFlipsItsPagesKeepsThePageAndClosesWithOk() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        controller.get().findViewById(R.id.button_next).performClick();
        // Two clicks reach page index 2, the last page.
        controller.get().findViewById(R.id.button_next).performClick();
        // Recreation keeps the displayed page.
        HelpActivity help = controller.recreate().get();
        assertEquals(2, ((ViewFlipper) help.findViewById(R.id.flipper)).getDisplayedChild());
        // On the last page the next button reads OK and closes the screen.
        assertEquals(app.getString(R.string.button_ok), text(help, R.id.button_next));
        help.findViewById(R.id.button_next).performClick();
        assertTrue(help.isFinishing());
    }

    // ---- rules

    @Test
    public void skippingASolvedSongKeepsItPassed() {
        Level tinKite = app.getProgress().getArea(1).getCategory(1).getSong(1);
        // The song is passed before the game opens.
        tinKite.markPassed();
        GameActivity game = game(1, 1).get();
        useHint(game, hints(game), R.id.button_skip_hint);
        assertTrue(tinKite.isPassed());
        // Skipping a song that is already passed neither clears it nor counts it twice.
        assertEquals(1, app.getProgress().getCompletedCount());
    }

    @Test
    public void aTwoRowAnswerKeepsItsTypedLettersAcrossRecreationAndIsAccepted() {
        ActivityController<GameActivity> controller = game(1, 3);
        // Types seven of the sixteen answer letters.
        type(controller.get(), "PAPERWH");
        // Saved through a parcel, as when the system ends the process behind the screen.
        Bundle saved = new Bundle();
        // State is saved after pause and stop, as the system does before ending the process.
        controller.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        // Writing to a parcel and reading back forces saved values through their Parcelable code
        // instead of keeping object references in the bundle.
        saved.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start before it is read.
        parcel.setDataPosition(0);
        saved = Bundle.CREATOR.createFromParcel(parcel);
        // The same intent plus the restored state, as when the screen is rebuilt.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, controller.getIntent()).setup(saved).get();
        // 7 typed letters and 9 blanks fill the 16 slots.
        assertEquals("PAPERWH         ", solution(game));
        // 24 keys minus the 7 typed ones leaves 17 enabled.
        assertEquals(17, keys(game).stream().filter(View::isEnabled).count());
        // The remaining 9 letters complete the answer.
        type(game, "ALEPARADE");
        assertTrue(app.getProgress().getCurrentCategory().getSong(3).isPassed());

        // A word too long for one row breaks where no space is, and keeps every letter.
        SolutionView answer = new SolutionView(game, null);
        // A 27-letter answer with no space, too long for one row.
        answer.setSolution("KALEIDOSCOPEMOONLIGHTARCADE");
        for (char letter : "KALEIDOSCOPEMOONLIGHTARCADE".toCharArray()) {
            answer.setLetter(String.valueOf(letter));
        }
        assertEquals("KALEIDOSCOPEMOONLIGHTARCADE", answer.getLetters());
    }

    @Test
    public void starsNeededAreAreaOnesSongCountPlusThreeQuartersOfEachOtherOpenArea() {
        ProgressManager progress = app.getProgress();
        // With only area 1 open, 4 stars are needed.
        assertEquals(4, progress.getMaxTotal());
        progress.getArea(2).unlock();
        // Opening area 2 adds 3 more.
        assertEquals(4 + 3, progress.getMaxTotal());
    }

    // ---- helpers

    private static void idle() {
        // Runs everything now queued on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window, so ids inside fragments and included layouts are found too.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static Bitmap thumbnail(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    private static MapMarker marker(MapActivity map, int id) {
        // Only the map view's direct children are searched; null means no marker has that id.
        ViewGroup mapView = map.findViewById(R.id.map_view);
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i) instanceof MapMarker && mapView.getChildAt(i).getId() == id) {
                return (MapMarker) mapView.getChildAt(i);
            }
        }
        return null;
    }

    private static List<Integer> markerIds(MapActivity map) {
        // Collects marker ids in child order, ignoring children that are not markers.
        ViewGroup mapView = map.findViewById(R.id.map_view);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i) instanceof MapMarker) {
                ids.add(mapView.getChildAt(i).getId());
            }
        }
        return ids;
    }

    /** Clicks the view and returns the intent it started, which must open the given screen. */
    private static Intent assertStarted(Activity from, Class<?> screen, View click) {
        click.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ActivityController<GameActivity> game(int category, int song) {
        // Category and song ids refer to the current area.
        return Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class)
                .putExtra("category_id", category).putExtra("song_id", song)).setup();
    }

    private static List<TextView> keys(Activity game) {
        List<TextView> keys = new ArrayList<>();
        // Keys are found by 24 consecutive ids from a fixed base, so every game here must have all
        // 24.
        for (int i = 0; i < 24; i++) {
            keys.add(game.findViewById(12288 + i));
        }
        return keys;
    }

    private static List<TextView> visibleKeys(Activity game) {
        List<TextView> visible = new ArrayList<>(keys(game));
        visible.removeIf(key -> key.getVisibility() != View.VISIBLE);
        return visible;
    }

    private static String keyLetters(Activity game) {
        StringBuilder letters = new StringBuilder();
        for (TextView key : keys(game)) {
            letters.append(key.getText());
        }
        return letters.toString();
    }

    private static String solution(Activity game) {
        return ((SolutionView) game.findViewById(R.id.your_answer)).getLetters();
    }

    /** Types the letters on the first enabled, visible keys that show them. */
    private static void type(Activity game, String letters) {
        for (char letter : letters.toCharArray()) {
            // When no usable key shows the letter, get throws and fails the test.
            visibleKeys(game).stream().filter(key -> key.isEnabled() && key.getText().toString().equals(String.valueOf(letter)))
                    .findFirst().get().performClick();
        }
    }

    /** Takes the results screen the game opened and returns to the game from it. */
    private static Intent finishWithResults(GameActivity game) {
        Intent results = shadowOf(game).getNextStartedActivity();
        assertEquals(SongCompleteActivity.class.getName(), results.getComponent().getClassName());
        // Hands the results screen's return to the game, as if the player closed it.
        shadowOf(game).receiveResult(results, Activity.RESULT_OK, null);
        // Idles so the game has handled the result before the caller checks anything.
        idle();
        return results;
    }

    /** Opens the hint screen from the game's hint button. */
    private static HintActivity hints(GameActivity game) {
        game.findViewById(R.id.button_help).performClick();
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(HintActivity.class, intent).setup().get();
    }

    /** Picks a hint and hands the hint screen's result back to the game. */
    private static void useHint(GameActivity game, HintActivity hints, int button) {
        hints.findViewById(button).performClick();
        // A hint button must finish the hint screen.
        assertTrue(hints.isFinishing());
        // Passes the hint screen's own intent, result code and data back to the game, as the
        // system would on finish.
        shadowOf(game).receiveResult(hints.getIntent(), shadowOf(hints).getResultCode(), shadowOf(hints).getResultIntent());
        idle();
    }

    private static boolean loggedLevelEnd() {
        // Each recorded event is a bundle whose _eventName key holds the event's name.
        return AppEventsLogger.EVENTS.stream().anyMatch(event -> "level_end".equals(event.getString("_eventName")));
    }
}

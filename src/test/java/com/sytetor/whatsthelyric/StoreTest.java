/*
 * Drives the store flows end to end under Robolectric: coin packs, area unlocks by stars or
 * purchase, the tour package, restore, settings reset, DLC download and install, and sales. Each
 * test opens activities through start(), clicks views, and reads text or dialog fragments by tag.
 * BillingClient's static controls choose the next purchase response and the owned SKUs. A
 * GameServer rooted in a temporary folder serves the DLC and sale files the app fetches.
 * Background work runs on AsyncTask.SERIAL_EXECUTOR, so drainTasks and download queue latches on
 * that executor to order and await it.
 */
package com.sytetor.whatsthelyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.drawables.GdprManager;

import com.android.billingclient.api.BillingClient;
import com.facebook.appevents.AppEventsLogger;
import com.sytetor.whatsthelyric.billing.Product;
import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.model.Album;
import com.sytetor.whatsthelyric.model.Level;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.model.SaleManager;
import com.sytetor.whatsthelyric.server.GameServer;
import com.sytetor.whatsthelyric.ui.MapMarker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The store runs through the real activities, billing stand-in and game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Bytes written as the content of every file entry in publishPack that is neither a directory
     * nor a .txt entry.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Pack description written as the .txt entry of a pack; every "NN" is replaced by the pack
     * number, so pack 50 gets name "Pack 50" and id 50. It holds one category with id 1, which
     * holds one song with id 1.
     */
    private static final String AREA = "{\"name\":\"Pack NN\",\"id\":NN,\"x\":0.5,\"y\":0.5,\"star\":false,\"categories\":"
            + "[{\"name\":\"Garage\",\"id\":1,\"x\":0.5,\"y\":0.5,\"songs\":[{\"name\":\"Loud Door\",\"id\":1,"
            + "\"background\":\"stage.png\",\"artist\":\"A\",\"album\":\"B\",\"year\":\"1999\",\"hint\":\"H\"}]}]}";

    /**
     * A fresh root for each test, handed to GameServer; publishPack and serveSale write the served
     * files here, so a test can rewrite or delete them between requests.
     */
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();
    private WhatsTheLyricApplication app;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        app = (WhatsTheLyricApplication) RuntimeEnvironment.getApplication();
        BillingClient.reset();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        // The manager is built on the app's preferences before its static setConsent and
        // releasePendingCallbacks are called. Analytics consent starts granted; the tour test
        // withdraws it itself.
        new GdprManager(app.getSharedPreferences("GDPR_Manager", Context.MODE_PRIVATE), app, null);
        GdprManager.setConsent("app_analytics", true);
        GdprManager.releasePendingCallbacks();
        // Cleared so that purchaseEvents sees only the events logged during this test.
        AppEventsLogger.EVENTS.clear();
        server = GameServer.start(serverFolder.getRoot(), 18080);
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp and resets the static billing state again, as setUp
        // does, so owned SKUs or a queued response set here are not left behind.
        server.stop();
        BillingClient.reset();
    }

    @Test
    public void coinStoreFromHintCounterCreditsOnlyPaidPacksAndCountersFollow() {
        Product[] packs = {Product.SMALL_COIN_ADD, Product.MEDIUM_COIN_ADD, Product.LARGE_COIN_ADD};
        for (Product pack : packs) {
            // Prices are "$<ordinal>.99", so the text assertions below expect SMALL, MEDIUM and
            // LARGE at ordinals 0, 1 and 2.
            BillingClient.setPrice(pack.getSku(), "$" + pack.ordinal() + ".99");
        }
        GameActivity game = start(GameActivity.class, new Intent(app, GameActivity.class)
                .putExtra("category_id", 1).putExtra("song_id", 1));
        HintActivity hint = start(HintActivity.class, null);
        int coins = app.getWallet().getCoins();
        // The game screen's coin counter must lead to the store; that intent is only checked. The
        // store actually started is the one opened from the hint screen.
        click(game, R.id.number_of_coins);
        next(game, AddCoinsActivity.class);
        click(hint, R.id.number_of_coins);
        AddCoinsActivity store = start(AddCoinsActivity.class, next(hint, AddCoinsActivity.class));
        assertEquals(app.getString(R.string.add_coins_pack, 100, "$0.99"), text(store, R.id.small_pack_button));
        assertEquals(app.getString(R.string.add_coins_pack, 350, "$1.99"), text(store, R.id.medium_pack_button));
        assertEquals(app.getString(R.string.add_coins_pack, 800, "$2.99"), text(store, R.id.large_pack_button));

        // No response has been queued since the reset, so this purchase fails: the failure dialog
        // must appear and the wallet must stay unchanged.
        click(store, R.id.medium_pack_button);
        click(dialog(store, "add_coins_failure_dialog"), R.id.neutral);
        assertEquals(coins, app.getWallet().getCoins());

        // A response is queued before every click. All three counters must follow each purchase:
        // starting from C coins, the first purchase shows C + 350 and the second shows C + 700 in
        // the store, game and hint screens alike.
        for (int bought = 1; bought <= 2; bought++) {
            BillingClient.setNextPurchaseResponse(BillingClient.BillingResponseCode.OK);
            click(store, R.id.medium_pack_button);
            String shown = String.valueOf(coins + 350 * bought);
            assertEquals(shown, text(store, R.id.coins_count_textview));
            assertEquals(shown, text(game, R.id.number_of_coins));
            assertEquals(shown, text(hint, R.id.number_of_coins));
        }
        assertNull(shown(store, "add_coins_failure_dialog"));
    }

    @Test
    public void lockedCategoryOpensUnlockWhereEnoughStarsUnlockTheArea() {
        ProgressManager progress = app.getProgress();
        // With area 2 current, marker 1 on the map is a category of area 2 and starts locked.
        progress.setCurrentArea(2);
        PurchasePreferences.setPrice(Product.BACKSTAGE_PASS_AREA_2, "$1.99");
        PurchasePreferences.setPrice(Product.TOUR_PACKAGE, "$4.99");
        MapActivity map = start(MapActivity.class, null);
        MapMarker category = marker(map, 1);
        assertTrue(category.isLocked());
        category.performClick();
        UnlockActivity unlock = start(UnlockActivity.class, next(map, UnlockActivity.class));
        assertEquals("0", text(unlock, R.id.stars_earned_count_textview));
        assertEquals("4", text(unlock, R.id.stars_total_count_textview));
        assertEquals("$1.99", text(unlock, R.id.star_cost_textview));
        assertEquals("$4.99", text(unlock, R.id.tour_cost_textview));

        // With 0 of 4 stars, unlocking is refused with a dialog and area 2 stays locked.
        click(unlock, R.id.unlock_with_stars_relativelayout);
        click(dialog(unlock, "not_enough_stars_dialog"), R.id.neutral);
        assertTrue(progress.getArea(2).isLocked());

        // Each pair is {category, song} in area 1; passing these four songs reaches the total of 4
        // shown on the unlock screen.
        int[][] songs = {{1, 1}, {1, 2}, {1, 3}, {2, 1}};
        for (int[] song : songs) {
            progress.getArea(1).getCategory(song[0]).getSong(song[1]).markPassed();
        }
        click(unlock, R.id.unlock_with_stars_relativelayout);
        click(dialog(unlock, "area_unlocked_dialog"), R.id.neutral);
        assertFalse(progress.getArea(2).isLocked());
        // savedArea rereads stored progress, so this proves the unlock was saved and not only
        // changed in memory.
        assertFalse(savedArea(2).isLocked());
        // The next screen receives the clicked category's id, 1, and the unlock screen finishes
        // itself.
        assertEquals(1, next(unlock, SongSelectActivity.class).getIntExtra("category_id", 0));
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void backstagePassAsksFirstAndUnlocksOnlyWhenBillingSaysPaid() {
        app.getProgress().setCurrentArea(2);
        UnlockActivity unlock = start(UnlockActivity.class, new Intent(app, UnlockActivity.class).putExtra("category_id", 1));
        // Every attempt opens a confirmation dialog first, and the purchase goes ahead only after
        // its positive button.
        Runnable buy = () -> {
            click(unlock, R.id.buy_now_relativelayout);
            click(dialog(unlock, "unlock_backstage_dialog"), R.id.positive);
        };
        // The first attempt has no response queued and must end in the purchase failure dialog.
        buy.run();
        click(dialog(unlock, "unlock_purchase_failure_dialog"), R.id.neutral);
        // A cancelled purchase must close quietly: neither a failure dialog nor a progress dialog,
        // and nothing unlocked or recorded.
        BillingClient.setNextPurchaseResponse(BillingClient.BillingResponseCode.USER_CANCELED);
        buy.run();
        assertNull(shown(unlock, "unlock_purchase_failure_dialog"));
        assertNull(shown(unlock, "progress_dialog"));
        assertTrue(app.getProgress().getArea(2).isLocked());
        assertFalse(PurchasePreferences.isPurchased(Product.BACKSTAGE_PASS_AREA_2));

        BillingClient.setNextPurchaseResponse(BillingClient.BillingResponseCode.OK);
        buy.run();
        assertNotNull(dialog(unlock, "area_unlocked_dialog"));
        assertFalse(savedArea(2).isLocked());
        assertTrue(PurchasePreferences.isPurchased(Product.BACKSTAGE_PASS_AREA_2));

        // Once the pass is owned, a further attempt shows the already-owned dialog instead.
        buy.run();
        assertNotNull(dialog(unlock, "already_owned_dialog"));
    }

    @Test
    public void tourWithoutCategoryUnlocksEveryBaseAreaAndIsLoggedOnlyWithConsent() {
        GdprManager.setConsent("app_analytics", false);
        // With no category_id, the screen shows the expansion header and hides the star and
        // backstage options, leaving only the tour.
        UnlockActivity unlock = start(UnlockActivity.class, null);
        assertEquals(app.getString(R.string.legacy_expansion_header), text(unlock, R.id.unlock_intro_textview));
        assertEquals(View.GONE, unlock.findViewById(R.id.unlock_with_stars_relativelayout).getVisibility());
        assertEquals(View.GONE, unlock.findViewById(R.id.buy_now_relativelayout).getVisibility());
        Runnable buy = () -> {
            click(unlock, R.id.buy_tour_relativelayout);
            click(dialog(unlock, "unlock_tour_dialog"), R.id.positive);
        };
        buy.run();
        click(dialog(unlock, "unlock_purchase_failure_dialog"), R.id.neutral);
        // Consent is off, so the failed attempt must log nothing, not even its impression.
        assertTrue(AppEventsLogger.EVENTS.isEmpty());

        GdprManager.setConsent("app_analytics", true);
        BillingClient.setNextPurchaseResponse(BillingClient.BillingResponseCode.OK);
        buy.run();
        click(dialog(unlock, "area_unlocked_dialog"), R.id.neutral);
        SongSelectActivity songs = start(SongSelectActivity.class, next(unlock, SongSelectActivity.class));
        // After the tour, the song list opens on the progress manager's current category, and
        // every area in getAreas must be unlocked in saved progress.
        assertEquals(app.getProgress().getCurrentCategory().getName(), text(songs, R.id.song_select_title));
        for (Album area : app.getProgress().getAreas()) {
            assertFalse(area.getTitle(), savedArea(area.getNumber()).isLocked());
        }
        assertTrue(PurchasePreferences.isPurchased(Product.TOUR_PACKAGE));
        // Only the consented attempt is logged, impression before unlock, in the "action label"
        // form built by purchaseEvents.
        assertEquals("purchase_impression tour,purchase_unlock tour", purchaseEvents());
    }

    @Test
    public void restoredPassComesBackFromTheStoreAndUnlocksItsAreaOnTheNextMap() {
        BillingClient.addOwned(Product.BACKSTAGE_PASS_AREA_2.getSku());
        SettingsActivity settings = start(SettingsActivity.class, null);
        click(settings, R.id.restore_purchase);
        // performClick is called without idle(), and the transactions are then flushed by hand, so
        // the progress dialog can be found before idling lets the restore finish and dismiss it.
        dialog(settings, "restore_purchases_dialog").findViewById(R.id.positive).performClick();
        settings.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
        // dialog() idles; by then the restore has finished, the progress dialog is gone and the
        // result dialog is showing.
        View result = dialog(settings, "restore_purchase_dialog");
        assertNull(shown(settings, "progress_dialog"));
        assertEquals(app.getString(R.string.restore_success_message_title), text(result, R.id.dialogTitle));
        assertTrue(PurchasePreferences.isPurchased(Product.BACKSTAGE_PASS_AREA_2));
        // Restore records the purchase but does not unlock the area in memory; the next map start
        // applies it and saves it.
        assertTrue(app.getProgress().getArea(2).isLocked());

        start(MapActivity.class, null);
        assertFalse(app.getProgress().getArea(2).isLocked());
        assertFalse(savedArea(2).isLocked());
    }

    @Test
    public void settingsRestartAsksThenResetsSongsAndCoinsForTheNextStartOpensPrivacyAndGoesBack() {
        Level song = app.getProgress().getArea(1).getCategory(1).getSong(1);
        // The song gets seen state, a revealed letter and a used remove hint, so the reset has
        // each of them to clear.
        song.markPassed();
        song.addRevealedLetter(0);
        song.useRemoveHint();
        app.getProgress().setCurrentArea(2);
        app.getProgress().saveProgress();
        app.getWallet().addCoins(50);
        SettingsActivity settings = start(SettingsActivity.class, null);
        click(settings, R.id.restart_progress);
        // Negative leaves progress alone; the completed count is still 1.
        click(dialog(settings, "restart_progress_dialog"), R.id.negative);
        assertEquals(1, app.getProgress().getCompletedCount());
        click(settings, R.id.restart_progress);
        click(dialog(settings, "restart_progress_dialog"), R.id.positive);
        assertEquals(0, app.getProgress().getCompletedCount());

        // The next start of the app reads what the reset saved.
        app.initialize();
        song = app.getProgress().getArea(1).getCategory(1).getSong(1);
        assertFalse(song.isSeen() || song.isRemoveHint() || !song.getRevealedLetters().isEmpty());
        assertEquals(0, app.getProgress().getCompletedCount());
        assertEquals(1, app.getProgress().getCurrentArea().getNumber());
        // The 50 added coins are gone; the wallet is back to the configured starting amount.
        assertEquals(app.getResources().getInteger(R.integer.config_starting_coins), app.getWallet().getCoins());

        click(settings, R.id.privacy_consent);
        next(settings, PrivacyCenterActivity.class);
        // btn_back must finish settings; the privacy intent above was consumed with next() first.
        click(settings, R.id.btn_back);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void freePackFromDlcMapDownloadsInstallsAndTheMapShowsItsArea() throws Exception {
        // Correct checksum and the default pack layout, so the download must succeed.
        publishPack(50, true);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity map = controller.get();
        // button_back and then button_dlc_toggle switch the map to the DLC markers, where marker
        // 50 lives.
        click(map, R.id.button_back);
        click(map, R.id.button_dlc_toggle);
        marker(map, 50).performClick();
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(256, request.requestCode);
        // The map is paused before the DLC screen starts, as it would be when another activity
        // covers it, and it is resumed only after the result is delivered.
        controller.pause();

        DlcActivity dlc = start(DlcActivity.class, request.intent);
        download(dlc, false);
        assertTrue(dlc.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dlc).getResultCode());
        assertTrue(app.getProductCatalog().getPack(50).isInstalled());
        // The song image from the zip is extracted under dlc_packs/dlc50, and the downloaded
        // dlc50.zip is removed after installing.
        assertTrue(new File(app.getFilesDir(), "dlc_packs/dlc50/songs/a50_c01_s01.png").exists());
        assertFalse(new File(app.getFilesDir(), "dlc50.zip").exists());

        shadowOf(map).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(dlc).getResultIntent());
        controller.resume();
        assertNotNull(dialog(map, "DLC_Download_Complete_Dialog"));
        assertTrue(app.getProgress().getArea(50).isDlc());
        // The installed pack is a DLC area in progress, and category marker 1 shows unlocked on
        // the resumed map.
        assertFalse(marker(map, 1).isLocked());
    }

    @Test
    public void unboughtPackGoesToBillingFirstAndDownloadsOncePaid() throws Exception {
        publishPack(10, true);
        DlcActivity dlc = start(DlcActivity.class, new Intent(app, DlcActivity.class).putExtra("dlc_id", 10));
        // Pack 10 is not owned, so download goes to billing first; with no OK queued it fails, and
        // nothing is downloaded and the screen stays open.
        download(dlc, false);
        click(dialog(dlc, "unlock_purchase_failure_dialog"), R.id.neutral);
        assertFalse(dlc.isFinishing());
        assertFalse(new File(app.getFilesDir(), "dlc_packs/dlc10").exists());

        BillingClient.setNextPurchaseResponse(BillingClient.BillingResponseCode.OK);
        download(dlc, false);
        assertTrue(PurchasePreferences.isPurchased(Product.DLC_AREA_10));
        assertTrue(dlc.isFinishing());
        assertTrue(app.getProgress().getArea(10).isDlc());
    }

    @Test
    public void cancelFailedDownloadBadChecksumAndBadZipLeaveNothingInstalled() throws Exception {
        publishPack(50, true);
        DlcActivity dlc = start(DlcActivity.class, new Intent(app, DlcActivity.class).putExtra("dlc_id", 50));
        // Cancelled from the progress dialog while the task is still held, so no progress dialog
        // or zip may remain.
        download(dlc, true);
        assertNull(shown(dlc, "progress_dialog"));
        assertFalse(new File(app.getFilesDir(), "dlc50.zip").exists());

        // With the served zip deleted, the fetch itself fails.
        new File(serverFolder.getRoot(), "dlc/dlc50.zip").delete();
        download(dlc, false);
        assertEquals(app.getString(R.string.download_failed), failure(dlc));
        // A reversed checksum must be reported as an unpack failure.
        publishPack(50, false);
        download(dlc, false);
        assertEquals(app.getString(R.string.download_unpack_failed), failure(dlc));
        // A zip whose last entry name leads two directories up; resolved from dlc_packs/dlc50 that
        // would be filesDir/outside.txt, which the last assertion requires to be absent.
        publishPack(50, true, "dlc50/", "dlc50/dlc50.txt", "dlc50/../../outside.txt");
        download(dlc, false);
        assertEquals(app.getString(R.string.download_unpack_failed), failure(dlc));

        assertFalse(dlc.isFinishing());
        assertFalse(app.getProductCatalog().getPack(50).isInstalled());
        assertFalse(new File(app.getFilesDir(), "dlc_packs/dlc50").exists());
        assertFalse(new File(app.getFilesDir(), "outside.txt").exists());
    }

    @Test
    public void tourSaleShowsOnceOnTheMapAndLeadsToTheBadgedTour() throws Exception {
        // The sale is type 1 for the tour, ending 36 hours from now.
        serveSale(5, 1, 36, Product.TOUR_PACKAGE).dismiss();
        MapActivity map = start(MapActivity.class, null);
        View sale = dialog(map, "sale_dialog");
        assertEquals("Big sale", text(sale, R.id.sale_title));
        // End time 36 hours (129600 seconds) ahead is expected to read as 2 days left.
        assertEquals("Only 2 days left!", text(sale, R.id.sale_countdown));
        View item = saleItem(sale);
        assertEquals("Half off", text(item, R.id.saleTitle));
        // The blurb shows the tour's current price, and the sale price line formats the sale's USD
        // old_price, "$9.99".
        assertEquals(PurchasePreferences.getPrice(Product.TOUR_PACKAGE), text(item, R.id.saleBlurb));
        assertEquals(app.getString(R.string.sale_price, "$9.99"), text(item, R.id.salePrice));
        click(item, R.id.saleLayout);
        assertNull(shown(map, "sale_dialog"));

        UnlockActivity unlock = start(UnlockActivity.class, next(map, UnlockActivity.class));
        ImageView tour = unlock.findViewById(R.id.tour_image);
        assertEquals(R.drawable.icon_badge, shadowOf(tour.getDrawable()).getCreatedFromResId());
        // A second map start must not show the same sale again.
        assertNull(shown(start(MapActivity.class, null), "sale_dialog"));
    }

    @Test
    public void coinSaleShowsOnTheGameScreenWithBadgeAndOpensTheCoinStore() throws Exception {
        serveSale(6, 0, 3, Product.SMALL_COIN_ADD).dismiss();
        // A coin sale is not offered on the map; it shows on the game screen, where the coin
        // counter gets the sale background.
        assertNull(shown(start(MapActivity.class, null), "sale_dialog"));
        GameActivity game = start(GameActivity.class, new Intent(app, GameActivity.class)
                .putExtra("category_id", 1).putExtra("song_id", 1));
        assertEquals(R.drawable.button_sale,
                shadowOf(game.findViewById(R.id.number_of_coins).getBackground()).getCreatedFromResId());
        View sale = dialog(game, "sale_dialog");
        // An end 3 hours ahead is expected to read as the last day.
        assertEquals("Last day!", text(sale, R.id.sale_countdown));
        click(saleItem(sale), R.id.saleLayout);
        next(game, AddCoinsActivity.class);
    }

    @Test
    public void saleRulesExpiredUnreadableAndAlreadySeenShowNothingNewerShows() throws Exception {
        // The sale ended an hour ago: it still loads as number 7, but it applies to no SKU and
        // shows no dialog.
        SaleManager sales = serveSale(7, 1, -1, Product.TOUR_PACKAGE);
        sales.dismiss();
        assertEquals(7, sales.getSale().getNumber());
        assertFalse(sales.isSaleForSku(Product.TOUR_PACKAGE.getSku()));
        assertNull(shown(start(MapActivity.class, null), "sale_dialog"));

        // Unreadable JSON clears the loaded sale rather than keeping sale 7.
        Files.write(new File(serverFolder.getRoot(), "sale.json").toPath(), "{\"id\":8,".getBytes());
        sales.fetchSale(app);
        drainTasks();
        assertNull(sales.getSale());
        // A sale type this version does not know.
        Files.write(new File(serverFolder.getRoot(), "sale.json").toPath(),
                "{\"id\":8,\"type\":3,\"title\":\"New kind\",\"end_time\":0,\"items\":[]}".getBytes());
        sales.fetchSale(app);
        drainTasks();
        assertNull(sales.getSale());
        assertNull(shown(start(MapActivity.class, null), "sale_dialog"));

        // Sale 9 shows; sale 8 afterwards is numbered below one already shown, so it shows
        // nothing.
        serveSale(9, 2, 48, Product.DLC_AREA_10);
        assertNotNull(shown(start(MapActivity.class, null), "sale_dialog"));
        serveSale(8, 2, 48, Product.DLC_AREA_10);
        assertNull(shown(start(MapActivity.class, null), "sale_dialog"));
    }

    @Test
    public void restoredCoinPackIsCreditedOnceAndAnUnknownOwnedSkuDoesNotStopRestore() {
        BillingClient.addOwned(Product.SMALL_COIN_ADD.getSku());
        BillingClient.addOwned("com.sytetor.whatsthelyric.retired_product");
        BillingClient.addOwned(Product.TOUR_PACKAGE.getSku());
        int coins = app.getWallet().getCoins();
        // Restore runs on each start of the coin store, and the small pack must be credited once
        // in total, +100. The unknown SKU between the two known ones must not stop the tour from
        // being recorded.
        start(AddCoinsActivity.class, null);
        start(AddCoinsActivity.class, null);
        assertEquals(coins + 100, app.getWallet().getCoins());
        assertTrue(PurchasePreferences.isPurchased(Product.TOUR_PACKAGE));
    }

    @Test
    public void productsFollowAreaNumbersAndExactSkus() {
        // Pairs by index with the products below; legacy area 1 maps to the area 2 pass, like 2
        // does.
        int[] areas = {2, 3, 4, 5, 6, 10, 50, 1};
        Product[] products = {Product.BACKSTAGE_PASS_AREA_2, Product.BACKSTAGE_PASS_AREA_3, Product.BACKSTAGE_PASS_AREA_4,
                Product.BACKSTAGE_PASS_AREA_5, Product.BACKSTAGE_PASS_AREA_6, Product.DLC_AREA_10, Product.DLC_AREA_50,
                Product.BACKSTAGE_PASS_AREA_2};
        for (int i = 0; i < areas.length; i++) {
            assertSame(products[i], Product.fromLegacyId(areas[i]));
        }
        for (Product product : Product.values()) {
            assertSame(product, Product.fromSku(product.getSku()));
        }
        // SKU lookup is exact and case-sensitive; an upper-cased SKU finds nothing.
        assertNull(Product.fromSku(Product.TOUR_PACKAGE.getSku().toUpperCase()));
    }

    // ---- helpers

    private static void idle() {
        // Runs everything posted to the main looper, including results posted back from background
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every AsyncTask queued so far (sale fetch, DLC download) has run, then delivers its result. */
    private static void drainTasks() throws InterruptedException {
        // SERIAL_EXECUTOR runs one task at a time in queue order, so this countDown runs only
        // after every earlier task's background work. idle() then delivers their results on the
        // main looper. The 20-second limit makes a stuck task fail the test instead of hanging it.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // A null intent gives the activity a default one; idle() flushes work posted during setup,
        // such as fragments and dialogs.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Pops the next started intent, so two calls return two different starts. The intent is
        // returned so the test can start that activity with the same extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        // performClick returns true only when a click listener handled it, so a view with no
        // listener fails here; idle() then lets the click's effects run.
        assertTrue(root.findViewById(id).performClick());
        idle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The shown dialog's view for the tag, or null. */
    private static View shown(FragmentActivity activity, String tag) {
        // Idles first so that pending fragment transactions, including dismissals, are applied
        // before the lookup. A fragment found under the tag is assumed to have its dialog.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog().getWindow().getDecorView();
    }

    private static View dialog(FragmentActivity activity, String tag) {
        View view = shown(activity, tag);
        assertNotNull(tag, view);
        return view;
    }

    private static String failure(DlcActivity dlc) {
        // Download errors use the tag "dialog"; the dialog is closed after reading it, so the next
        // download starts with none showing.
        View dialog = dialog(dlc, "dialog");
        String message = text(dialog, R.id.message);
        click(dialog, R.id.neutral);
        return message;
    }

    private static View saleItem(View sale) {
        ListView list = sale.findViewById(R.id.lstSaleItems);
        // The sale must hold exactly one item; its view is built from the adapter without a
        // recycled view.
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    private static MapMarker marker(Activity map, int id) {
        ViewGroup mapView = map.findViewById(R.id.map_view);
        // Only direct children of map_view are searched, matched by view id, which equals the area
        // or category number.
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if (mapView.getChildAt(i) instanceof MapMarker && mapView.getChildAt(i).getId() == id)
                return (MapMarker) mapView.getChildAt(i);
        }
        throw new AssertionError("no marker " + id);
    }

    private Album savedArea(int number) {
        // A new ProgressManager reads stored progress, independently of the app's in-memory
        // instance.
        return new ProgressManager(app, app.getProductCatalog()).getArea(number);
    }

    private String purchaseEvents() {
        StringBuilder events = new StringBuilder();
        for (Bundle event : AppEventsLogger.EVENTS) {
            // String.valueOf turns a missing action into "null", which is skipped. Matches are
            // joined as "action label" with commas, e.g. "purchase_impression tour,purchase_unlock
            // tour".
            if (String.valueOf(event.getString("action")).startsWith("purchase_"))
                events.append(events.length() > 0 ? "," : "").append(event.getString("action")).append(' ').append(event.getString("label"));
        }
        return events.toString();
    }

    /** Clicks download with the task queue held, so the progress dialog is up before the task runs. */
    private static void download(DlcActivity dlc, boolean cancel) throws InterruptedException {
        CountDownLatch gate = new CountDownLatch(1);
        // A blocking task at the head of the serial queue holds the download task behind it, so
        // the progress dialog is showing, and can be cancelled, before the download runs.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        click(dlc, R.id.download_button);
        if (cancel)
            click(dialog(dlc, "progress_dialog"), R.id.neutral);
        // Releasing the gate lets the blocker and then the download run; drainTasks waits for both
        // and delivers the result.
        gate.countDown();
        drainTasks();
    }

    /** Serves dlc/dlcNN.zip (the data helper's layout, or the given entries) and its md5, right or wrong. */
    private void publishPack(int number, boolean rightMd5, String... entries) throws Exception {
        // Numbers are zero-padded to two digits: 50 gives "dlc50" and "a50", and 5 would give
        // "dlc05" and "a05".
        String dir = String.format("dlc%02d", number), art = String.format("a%02d", number);
        if (entries.length == 0)
            entries = new String[] {dir + "/", dir + "/songs/", dir + "/" + dir + ".txt", dir + "/" + art + ".jpg",
                    dir + "/songs/" + art + "_c01_s01.png"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Directory entries get no content; the .txt entry gets AREA for this number, and
                // every other file gets PNG.
                if (!entry.endsWith("/"))
                    zip.write(entry.endsWith(".txt") ? AREA.replace("NN", "" + number).getBytes() : PNG);
            }
        }
        File folder = new File(serverFolder.getRoot(), "dlc");
        folder.mkdirs();
        Files.write(new File(folder, dir + ".zip").toPath(), bytes.toByteArray());
        // BigInteger(1, ...) reads the digest as unsigned and drops leading zeros; %032x pads the
        // hex back to 32 digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes.toByteArray())));
        // A wrong checksum is the right hex reversed; either one is written with a trailing
        // newline.
        Files.write(new File(folder, dir + ".md5").toPath(), ((rightMd5 ? md5 : new StringBuilder(md5).reverse()) + "\n").getBytes());
    }

    /** Serves a sale ending the given hours from now with one item, and lets the app's SaleManager read it. */
    private SaleManager serveSale(int id, int type, int hours, Product product) throws Exception {
        // Epoch seconds; the 3600L keeps the multiplication in long. For example, 36 hours is
        // 129600 seconds ahead, and -1 is one hour in the past.
        long end = System.currentTimeMillis() / 1000 + hours * 3600L;
        // %% writes a literal percent sign; old_price is keyed by currency, here USD only.
        Files.write(new File(serverFolder.getRoot(), "sale.json").toPath(), String.format("{\"id\":%d,\"type\":%d,"
                + "\"title\":\"Big sale\",\"end_time\":%d,\"items\":[{\"sku\":\"%s\",\"title\":\"Half off\","
                + "\"discount\":\"50%% off\",\"old_price\":{\"USD\":\"$9.99\"}}]}",
                id, type, end, product.getSku()).getBytes());
        SaleManager sales = app.getSaleManager();
        // fetchSale runs on the AsyncTask queue, so drainTasks must finish before the loaded sale
        // is checked.
        sales.fetchSale(app);
        drainTasks();
        assertEquals(id, sales.getSale().getNumber());
        return sales;
    }
}

/*
 * Shows a tappable map that is either an overview of areas (the world map or the DLC map) or the
 * categories inside one area, and sends taps on to the unlock, song-select or DLC screens. The two
 * flags worldMapVisible and dlcMapVisible hold all mode state: onResume reads them to pick
 * showMapForCurrentMode or showArea, and they survive recreation through the saved instance state.
 * onCreate pulls the shared catalog, progress and sale objects from the application and syncs
 * purchases once. Finished DLC downloads come back through onActivityResult, which posts a message
 * that MapMessageHandler turns into a dialog. A 3000 ms handler loop pulses the back button while
 * a fully owned area is shown.
 */
package com.sytetor.whatsthelyric;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.games.AchievementId;
import app.games.AreaResolver;
import app.games.AuthStateListener;

import com.sytetor.whatsthelyric.billing.Product;
import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.model.Album;
import com.sytetor.whatsthelyric.model.Category;
import com.sytetor.whatsthelyric.model.DlcCatalog;
import com.sytetor.whatsthelyric.model.DlcPack;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.model.Sale;
import com.sytetor.whatsthelyric.model.SaleManager;
import com.sytetor.whatsthelyric.startup.SoundManager;
import com.sytetor.whatsthelyric.ui.MapMarker;
import com.sytetor.whatsthelyric.ui.MapView;
import com.sytetor.whatsthelyric.ui.ProgressDialog;
import com.sytetor.whatsthelyric.ui.QueuingHandler;
import com.sytetor.whatsthelyric.ui.SaleFragment;
import com.sytetor.whatsthelyric.ui.SaleListener;

import java.io.File;
import java.util.List;

public class MapActivity extends BillingActivity implements SaleListener
{
    private MapView mapView;
    private ImageButton dlcToggleButton;
    private LinearLayout mapPanel;
    private ImageButton backButton;
    private TextView starCountView;
    private DlcCatalog dlcCatalog;
    private ProgressManager gameProgress;
    private SaleManager saleManager;
    private Animation pulseAnimation;
    /**
     * True while an overview map is on screen and false while one area's categories are shown;
     * onBackPressed and onLevelClicked branch on it.
     */
    private boolean worldMapVisible = false;
    /**
     * Chooses between the DLC overview and the world overview when showMapForCurrentMode runs;
     * onResume also sets it from the area being shown, so Back returns to the matching overview.
     */
    private boolean dlcMapVisible = false;

    /**
     * Runs refreshRunnable for the back-button pulse; onDestroy removes its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Shows the DLC download dialog. It is attached to this activity in onResume, paused in
     * onPause and detached in onDestroy.
     */
    private MapMessageHandler messageHandler = new MapMessageHandler();

    /**
     * Switches to the single-area view and rebuilds every marker from the area's categories. DLC
     * areas show the owned count on the large badge and take their background from a file. Other
     * areas show the overall completed count and use a drawable resource named by the art path.
     */
    private void showArea(Album area)
    {
        // This is cleared before startPulse is called below, so startPulse's overview check lets
        // the pulse run.
        worldMapVisible = false;
        backButton.setVisibility(View.VISIBLE);
        mapPanel.setVisibility(View.INVISIBLE);
        mapView.clearMap();

        Drawable mapIcon;

        if(area.isDlc())
        {
            starCountView.setText(String.valueOf(area.getOwnedCount()));
            starCountView.setBackgroundResource(R.drawable.ic_count);

            // No separator is inserted between the DLC directory string and the art path, so the
            // art path is appended exactly as stored.
            String mapPath = getFilesDir() + File.separator + getString(R.string.dir_dlc_data) + area.getArtPath();
            // This is null when the file is missing, and setMapBackground then receives null.
            mapIcon = loadDlcBackground(mapPath);
        }
        else
        {
            // Level map graphics.
            starCountView.setText(String.valueOf(gameProgress.getCompletedCount()));
            starCountView.setBackgroundResource(R.drawable.ic_count_small);
            mapIcon = loadNamedDrawable(area.getArtPath());
        }

        mapView.setMapBackground(mapIcon);

        // The back button starts pulsing only when every track in the area is owned, for example
        // 12 of 12.
        if(area.getOwnedCount() == area.getTrackCount())
            startPulse();

        List<Category> categories = area.getCategories();

        for(Category category : categories)
        {
            final MapMarker marker = new MapMarker(this,
                    category.getName(),
                    category.getNumber(),
                    category.getPosX(),
                    category.getPosY(),
                    true,
                    area.isDlc());

            // Markers in a locked area still get the click listener, and onLevelClicked sends
            // locked markers to UnlockActivity instead of song selection.
            if(area.isLocked())
            {
                marker.setStarsRequired(gameProgress.getMaxTotal());
            }
            else
            {
                marker.unlock();
                marker.setCount(category.getUnlockedCount(), category.getTrackCount());
            }

            marker.setOnClickListener(view -> onLevelClicked(marker));
            mapView.addItem(marker);
        }
    }

    /**
     * Decodes a downloaded map image from internal storage. It logs and returns null when the file
     * does not exist.
     */
    private Drawable loadDlcBackground(String path)
    {
        File filePath = new File(path);
        Drawable mapIcon = null;

        if(filePath.exists())
        {
            final Bitmap bitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath());
            mapIcon = new BitmapDrawable(getResources(), bitmap);
        }
        else
        {
            StoreConfig.logError("Error, DLC map doesn't exist!");
        }

        return mapIcon;
    }

    private Drawable loadNamedDrawable(String name)
    {
        // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
        // Resources.NotFoundException, so every name passed in must match a drawable resource.
        final int id = getResources().getIdentifier(name, "drawable", getPackageName());
        return getResources().getDrawable(id);
    }

    /**
     * Rebuilds the overview for the current dlcMapVisible value. The DLC branch adds a marker for
     * every catalog pack and sums the owned counts of installed packs into the badge. The world
     * branch adds markers only for non-DLC areas.
     */
    private void showMapForCurrentMode()
    {
        worldMapVisible = true;
        backButton.setVisibility(View.GONE);
        mapPanel.setVisibility(View.VISIBLE);
        mapView.clearMap();

        if(dlcMapVisible)
        {
            mapView.setMapBackground(loadNamedDrawable("dlc_map"));
            dlcToggleButton.setImageResource(R.drawable.ic_show_gmt);
            starCountView.setBackgroundResource(R.drawable.ic_count);

            int dlcStars = 0;

            for (DlcPack dlcPack : dlcCatalog.getPacks())
            {
                // All DLC items are visible on and can receive clicks from the map.
                final MapMarker marker = new MapMarker(this,
                        dlcPack.getName(),
                        dlcPack.getNumber(),
                        dlcPack.getPosX(),
                        dlcPack.getPosY(),
                        true,
                        true);

                if(dlcPack.isInstalled())
                {
                    // If it's installed, unlock the marker and add it to the star total.
                    marker.unlock();
                    // The pack number is used as the area number here, so each installed pack must
                    // have a matching area in the progress data.
                    Album album = gameProgress.getArea(dlcPack.getNumber());
                    dlcStars += album.getOwnedCount();
                    marker.setCount(album.getOwnedCount(), album.getTrackCount());
                }

                // Installation is checked again when the marker is tapped, not only when it is
                // built. An installed pack zooms in; any other pack goes to selectDlc, which opens
                // the download screen.
                marker.setOnClickListener(v ->
                {
                    if(dlcPack.isInstalled())
                        onLevelClicked(marker);
                    else
                        selectDlc(dlcPack.getNumber());
                });

                mapView.addItem(marker);
            }

            // Show the DLC count.
            starCountView.setText(String.valueOf(dlcStars));
        }
        else
        {
            mapView.setMapBackground(loadNamedDrawable("world_map"));
            dlcToggleButton.setImageResource(R.drawable.ic_show_dlc);
            starCountView.setText(String.valueOf(gameProgress.getCompletedCount()));
            starCountView.setBackgroundResource(R.drawable.ic_count_small);

            // Simplify the loop below.
            boolean secretMountainUnlocked = gameProgress.isFullyCompleted();

            for (Album area : gameProgress.getAreas())
            {
                if (!area.isDlc())
                {
                    // Only non-DLC items are visible and can receive clicks from the map.
                    boolean clickable = !area.isFeatured() || secretMountainUnlocked;
                    final MapMarker marker = new MapMarker(this,
                            area.getTitle(),
                            area.getNumber(),
                            area.getPosX(),
                            area.getPosY(),
                            clickable,
                            area.isDlc());

                    // If the area has been purchased or it's not locked, unlock it.
                    if (clickable)
                    {
                        // Only a clickable area that is locked and not featured shows the
                        // stars-required value; a featured area that has become clickable always
                        // shows its counts.
                        if (area.isLocked() && !area.isFeatured())
                        {
                            marker.setStarsRequired(gameProgress.getMaxTotal());
                        }
                        else
                        {
                            marker.unlock();
                            marker.setCount(area.getOwnedCount(), area.getTrackCount());
                        }

                        marker.setOnClickListener(view -> onLevelClicked(marker));
                    }

                    mapView.addItem(marker);
                }
            }
        }
    }

    /**
     * Plays the pulse once and restarts the 3000 ms schedule, but only in the single-area view. In
     * an overview it does nothing, though refreshRunnable keeps reposting itself.
     */
    private void startPulse()
    {
        if(!worldMapVisible)
        {
            runOnUiThread(() -> backButton.startAnimation(pulseAnimation));
            schedulePulse();
        }
    }

    /**
     * An installed pack opens directly as the current area. Otherwise DlcActivity opens with
     * request code 256, and onActivityResult handles the result.
     */
    private void selectDlc(int number)
    {
        DlcPack pack = dlcCatalog.getPack(number);

        if(pack.isInstalled())
        {
            Album area = gameProgress.getArea(number);
            gameProgress.setCurrentArea(area.getNumber());
            showArea(area);
        }
        else
        {
            Intent intent = new Intent(this, DlcActivity.class);
            intent.putExtra("dlc_id", number);

            startActivityForResult(intent, 256);
        }
    }

    /**
     * Handle the event when the user presses the level button.
     */
    private void onLevelClicked(MapMarker marker)
    {
        // In an overview, the panel is hidden at once and the 500 ms zoom runs before showArea
        // replaces the markers. In the single-area view, the marker's lock state chooses between
        // the unlock screen and song selection.
        if(worldMapVisible)
        {
            mapPanel.setVisibility(View.INVISIBLE);

            // Show the selected world map area.
            Album area = gameProgress.getArea(marker.getId());
            gameProgress.setCurrentArea(area.getNumber());
            zoomToArea(area);
        }
        else if(marker.isLocked())
        {
            // The button is for a locked category. Turn to the unlock screen.
            Intent intent = new Intent(this, UnlockActivity.class);
            intent.putExtra("category_id", marker.getId());
            startActivity(intent);
        }
        else
        {
            // The button was pressed for an unlocked location. Turn to the song selection screen.
            Intent intent = new Intent(this, SongSelectActivity.class);
            intent.putExtra("category_id", marker.getId());
            startActivity(intent);
        }
    }

    private void toggleMapMode()
    {
        dlcMapVisible = !dlcMapVisible;
        showMapForCurrentMode();
    }

    /**
     * Builds a dialog that can be closed only with its buttons, since setCancelableOption is
     * false. OK logs an event, grants the review achievement under the conditions in the inline
     * comment, and opens the store listing with ACTION_VIEW. Stores other than the AMAZON value
     * use a market URI.
     */
    private void showRateDialog()
    {
        final String body = getString(StoreConfig.CURRENT_STORE == StoreConfig.Store.GOOGLE ?
                R.string.rate_dialog_body_google :
                R.string.rate_dialog_body_amazon);

        ProgressDialog rateDialog = new ProgressDialog();
        rateDialog.setIcon(R.drawable.ic_launcher);
        rateDialog.setTitle(getString(R.string.rate_dialog_title));
        rateDialog.setMessage(body);
        rateDialog.setPositiveButton(getString(R.string.dialog_ok)
                , (dialog, which) ->
                {
                    Analytics.sendEvent(getApplicationContext(),"app_flow", "rate_us", "");

                    // REVIEWER is granted only on the AMAZON store and only when gamesService
                    // exists. It is granted on OK, before the store page opens.
                    if(StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON)
                        if(gamesService != null)
                            gamesService.unlockAchievement(AchievementId.REVIEWER, 100);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    switch(StoreConfig.CURRENT_STORE)
                    {
                        case AMAZON:
                            intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()));
                            break;

                        default:
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            break;
                    }

                    startActivity(intent);
                });
        rateDialog.setNegativeButton(getString(R.string.dialog_cancel)
                , (dialog, which) ->
                {
                    dialog.dismiss();
                });
        rateDialog.setCancelableOption(false);
        rateDialog.show(getSupportFragmentManager(), "feedback_dialog_key");
    }

    /**
     * Removing pending callbacks first means a call here cancels any pending tick before posting a
     * new one 3000 ms later.
     */
    private void schedulePulse()
    {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 3000);
    }

    /**
     * Each tick calls startPulse, which reschedules in the single-area view, and then posts itself
     * again after 3000 ms. The loop therefore runs in the overview as well until onDestroy removes
     * it.
     */
    private Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            startPulse();
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Reports on every auth state change, whatever its value. reportAchievements itself needs
     * gamesService to be non-null.
     */
    private AuthStateListener achievementListener = (authenticated) -> reportAchievements();

    /**
     * Stores the flag that wasFeedbackNagShown reads; apply writes it asynchronously.
     */
    private void saveFeedbackNagShown(boolean alreadyShown)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("feedback_nag_shown", alreadyShown);
        editor.apply();
    }

    /**
     * The area title fills the format placeholder in the title string. MapMessageHandler calls
     * this after a DLC download returns.
     */
    private void showDlcDownloadComplete(String area)
    {
        ProgressDialog dialog = new ProgressDialog();
        dialog.setIcon(R.drawable.ic_dialog_dlc);
        dialog.setTitle(String.format(getString(R.string.dialog_title_dlc_download), area));
        dialog.setMessage(getString(R.string.dialog_desc_dlc_download));
        dialog.setNeutralButton(getString(R.string.dialog_ok),
                (dialogInterface, i) -> dialogInterface.dismiss());
        dialog.show(getSupportFragmentManager(), "DLC_Download_Complete_Dialog");
    }

    /**
     * Reports progress achievements as integer percentages that are cut off, not rounded. This
     * runs only when gamesService exists and reads the progress object from the application.
     */
    private void reportAchievements()
    {
        if(gamesService != null)
        {
            final ProgressManager progressManager = ((WhatsTheLyricApplication)getApplicationContext()).getProgress();

            if(progressManager.getCompletedCount() > 0)
                gamesService.unlockAchievement(AchievementId.FIRST_LEVEL, 100);

            // Get the maximum unlock percentage of any category.
            int maxCategoryUnlockPercent = 0;

            for (Album area : progressManager.getAreas())
            {
                // Owned over track count for each area, for example 7 of 20 gives 35, reported to
                // that area's achievement.
                int percent = (int) ((float) area.getOwnedCount() / (float) area.getTrackCount() * 100.0f);
                gamesService.unlockAchievement(AreaResolver.forLevel(area.getNumber()), percent);

                for (Category category : area.getCategories())
                {
                    // This uses the capped song count as the denominator. For example, categories
                    // at 3 of 10 and 5 of 8 give 30 and 62, so FIRST_CATEGORY receives 62.
                    int unlockPercent = (int) ((float) category.getUnlockedCount() / (float) category.getCappedSongCount() * 100.0f);

                    if (unlockPercent > maxCategoryUnlockPercent)
                        maxCategoryUnlockPercent = unlockPercent;
                }
            }

            gamesService.unlockAchievement(AchievementId.FIRST_CATEGORY, maxCategoryUnlockPercent);

            //noinspection MagicNumber
            int progressPercent = (int) (((float) progressManager.getCompletedCount() / (float) progressManager.getUnlockedTotal()) * 100.0f);
            gamesService.unlockAchievement(AchievementId.GAME_COMPLETE, progressPercent);
        }
    }

    /**
     * Applies stored purchases to the area data; this only unlocks areas and never locks one. With
     * the tour package every non-DLC area unlocks. Otherwise each area, DLC ones included, is
     * checked against the product mapped from its number. Progress is saved in both cases.
     */
    private void refreshPurchases()
    {
        List<Album> areas = gameProgress.getAreas();

        // If the Tour Package is purchased, unlock every non-DLC area.
        if(PurchasePreferences.isPurchased(Product.TOUR_PACKAGE))
        {
            for(Album area : areas)
            {
                if(!area.isDlc())
                    area.unlock();
            }
        }
        else
        {
            // Otherwise, unlock each area that was purchased on its own.
            for(Album area : areas)
            {
                Product product = Product.fromLegacyId(area.getNumber());

                if(PurchasePreferences.isPurchased(product))
                {
                    area.unlock();
                }
            }
        }

        gameProgress.saveProgress();
    }

    /**
     * Scales the map from 1x to 4x over 500 ms around the marker's absolute pixel position, then
     * shows the area when the animation ends.
     */
    private void zoomToArea(Album area)
    {
        float x = mapView.getItemX(area.getNumber());
        float y = mapView.getItemY(area.getNumber());

        Animation animation = new ScaleAnimation(1.0f, 4.0f, 1.0f, 4.0f, ScaleAnimation.ABSOLUTE, x, ScaleAnimation.ABSOLUTE, y);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override public void onAnimationEnd(Animation animation)
            {
                // Zoom into the selected area.
                showArea(area);
            }
        });

        mapView.startAnimation(animation);
    }

    private void showFeedbackIfNeeded()
    {
        // The rate dialog appears only for stores other than GOOGLE, but the caller records the
        // nag as shown either way.
        if (StoreConfig.CURRENT_STORE != StoreConfig.Store.GOOGLE)
            showRateDialog();
    }

    private boolean wasFeedbackNagShown()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("feedback_nag_shown", false);
    }

    /**
     * Check if the controller is moving focus, and prevent it if it moves off screen.
     *
     * @param event The key press event.
     * @return True if consuming the event.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result;

        // Keep the focus from moving left off the back button.
        if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && backButton.hasFocus())
        {
            result = true;
        }
        else
        {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public void onSaleSelected(Sale.SaleType saleType)
    {
        // A tour sale opens UnlockActivity without a category_id extra; DLC sales do nothing.
        if(saleType == Sale.SaleType.TOUR)
            startActivity(new Intent(this, UnlockActivity.class));
        else if(saleType == Sale.SaleType.DLC)
        {
            // DLC sales need no action here.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle returning from a DLC activity.
        if (requestCode == 256)
        {
            if (resultCode == RESULT_OK)
            {
                if (data.hasExtra("dlc_id")) {
                    int id = data.getIntExtra("dlc_id", 0);
                    Album area = gameProgress.getArea(id);
                    showArea(area);
                    // what = 10 matches TYPE_DLC in MapMessageHandler, and the bundle carries the
                    // area title that the dialog shows.
                    Message message = new Message();
                    message.what = 10;
                    Bundle bundle = new Bundle();
                    bundle.putString("dlc_area_name_key", area.getTitle());
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // In an overview, Back behaves normally; in the single-area view it returns to the
        // overview. The on-screen back button calls this too.
        if(worldMapVisible)
            super.onBackPressed();
        else
            showMapForCurrentMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.map_activity);

        // The catalog, progress and sale objects come from the application, so other screens share
        // them.
        dlcCatalog = ((WhatsTheLyricApplication)getApplicationContext()).getProductCatalog();
        gameProgress = ((WhatsTheLyricApplication)getApplicationContext()).getProgress();
        saleManager = ((WhatsTheLyricApplication)getApplicationContext()).getSaleManager();

        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse_animation);

        // Sync the purchases to the application data.
        refreshPurchases();

        backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(v -> onBackPressed());

        starCountView = findViewById(R.id.text_count);
        mapView = findViewById(R.id.map_view);
        mapPanel = findViewById(R.id.panel_map);
        dlcToggleButton = findViewById(R.id.button_dlc_toggle);
        dlcToggleButton.setOnClickListener(view -> toggleMapMode());

        dlcToggleButton.getViewTreeObserver().addOnGlobalLayoutListener(() ->
        {
            // Runs on every layout pass and sizes the toggle and the logo from the larger map
            // side. On a 2048 px map the toggle is 2048 / 1024 * 104 = 208 px square and the logo
            // is 258 x 68 px. New sizes are set only when the map size changed them, since setting
            // them asks for another layout pass.
            int triangleSize = (int)((double) Math.max(mapView.getWidth(), mapView.getHeight()) / 1024 * 104);
            if (dlcToggleButton.getLayoutParams().width == triangleSize) return;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(triangleSize, triangleSize);
            dlcToggleButton.setLayoutParams(layoutParams);

            // Resize logo.
            ImageView appIcon = findViewById(R.id.button_logo);
            double mapSize = Math.max(mapView.getWidth(), mapView.getHeight());
            double logoWidth = 129 * mapSize / 1024;
            double logoHeight = 34 * mapSize / 1024;
            layoutParams = new LinearLayout.LayoutParams((int)logoWidth, (int)logoHeight);
            appIcon.setLayoutParams(layoutParams);
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Release the map item background graphics.
        mapView.clearBackground();
        handler.removeCallbacks(refreshRunnable);
        messageHandler.setActivity(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        messageHandler.pause();

        // This removes the listener added in onResume, so achievements are not reported while the
        // activity is paused.
        if(gamesService != null)
            gamesService.removeListener(achievementListener);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Restoring runs before onResume, so the saved mode decides which map onResume rebuilds.
        worldMapVisible = savedInstanceState.getBoolean("world_map_visible_key");
        dlcMapVisible = savedInstanceState.getBoolean("dlc_map_visible_key");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The handler is attached before the rest of onResume runs.
        messageHandler.setActivity(this);
        messageHandler.resume();

        if(gamesService != null)
        {
            gamesService.addListener(achievementListener);
            // Nothing signs in on the map, so a player already signed in is reported here.
            if(gamesService.isSignedIn())
                reportAchievements();
        }

        // Check if the player beat every category.
        if(gameProgress.getCompletedCount() == gameProgress.getUnlockedTotal())
        {
            if(!gameProgress.isStarMtUnlockShown())
            {
                worldMapVisible = true;
                gameProgress.setStarMtUnlockShown(true);

                ProgressDialog unlockDialog = new ProgressDialog();
                unlockDialog.setIcon(R.drawable.ic_dialog_mountain);
                unlockDialog.setCancelableOption(true);
                unlockDialog.setNegativeButton(getString(R.string.dialog_wow), (dialogInterface, i) -> dialogInterface.dismiss());
                unlockDialog.setTitle(getString(R.string.dialog_title_unlocked_secret));
                unlockDialog.setMessage(getString(R.string.dialog_desc_unlocked_secret));
                unlockDialog.show(getSupportFragmentManager(), "Star_Mountain_Unlocked_Dialog");
                SoundManager.play(this, R.raw.tour_unlock);
            }
        }

        if(worldMapVisible)
        {
            showMapForCurrentMode();
        }
        else
        {
            Album area = gameProgress.getCurrentArea();
            // Area 1 is used when no current area has been stored.
            if(area == null)
                area = gameProgress.getArea(1);

            showArea(area);
            dlcMapVisible = area.isDlc();
        }
    }

    /**
     * Display fragments after the main window.
     */
    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();

        // Check if a sale is available, and show it.
        if((saleManager.isDlcSale() || saleManager.isTourSale()) && saleManager.isDismissed() && !saleManager.isCounterReached())
        {
            SaleFragment saleFragment = SaleFragment.newInstance(saleManager.getSale());
            saleFragment.show(getSupportFragmentManager(), "sale_dialog");
            saleManager.saveCounter();
        }

        // Once enough levels are completed, show the feedback nag if it wasn't shown before.
        if (gameProgress.getCompletedCount() >= 29 && !wasFeedbackNagShown())
        {
            showFeedbackIfNeeded();
            saveFeedbackNagShown(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onRestoreInstanceState.
        outState.putBoolean("world_map_visible_key", worldMapVisible);
        outState.putBoolean("dlc_map_visible_key", dlcMapVisible);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Analytics.sendScreenView(this, "MapActivity");
    }

    /**
     * Static, so it holds the activity only through the field that setActivity sets and clears.
     * shouldQueue returns true for every message.
     */
    private static class MapMessageHandler extends QueuingHandler
    {
        protected MapActivity activity;

        /**
         * A message was received - update the UI as needed.
         *
         * @param message The received message.
         */
        @Override
        protected void handleMessageNow(Message message)
        {
            final int TYPE_DLC = 10;

            // Messages with any other what value are ignored. The activity field is used without a
            // null check.
            if(message.what == TYPE_DLC)
            {
                String area = message.getData().getString("dlc_area_name_key");
                activity.showDlcDownloadComplete(area);
            }
        }

        /**
         * Set the activity that receives the messages.
         *
         * @param activity The activity to update, or null to detach it.
         */
        final void setActivity(MapActivity activity)
        {
            this.activity = activity;
        }

        /**
         * Check if the message should be queued.
         *
         * @param message The current message.
         * @return True if the message should be queued.
         */
        @Override
        protected boolean shouldQueue(Message message)
        {
            return true;
        }
    }
}

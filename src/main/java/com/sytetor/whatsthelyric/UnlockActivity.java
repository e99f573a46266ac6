/*
 * Screen that unlocks the current album area by stars, by buying a backstage pass for that area,
 * or by buying the tour package, which unlocks every non-DLC area. onCreate loads the shared
 * progress and sale state from the application, starts billing and wires up the buttons. Each
 * purchase shows the waiting dialog, records pendingProduct, installs purchaseListener and then
 * starts billing. The listener applies the result, saves progress and marks the product as
 * purchased; on success it posts a message to areaHandler, whose handleMessageNow shows the
 * unlocked dialog through the activity it currently holds. The lifecycle methods forward to
 * billing and pause, resume or detach the handler.
 */
package com.sytetor.whatsthelyric;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetor.whatsthelyric.billing.BillingFactory;
import com.sytetor.whatsthelyric.billing.BillingService;
import com.sytetor.whatsthelyric.billing.Product;
import com.sytetor.whatsthelyric.billing.PurchaseListener;
import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.model.Album;
import com.sytetor.whatsthelyric.model.ProgressManager;
import com.sytetor.whatsthelyric.model.SaleManager;
import com.sytetor.whatsthelyric.ui.ProgressDialog;
import com.sytetor.whatsthelyric.ui.QueuingHandler;

public class UnlockActivity extends OrientationLockActivity {
    /**
     * Built once in onCreate and reused for every purchase; the listener dismisses it when a
     * result arrives.
     */
    private ProgressDialog progressDialog;
    private ProgressManager progress;
    private SaleManager saleManager;
    private BillingService billing;
    /**
     * -1 means no category was passed, which hides the star and single-area options.
     */
    private int categoryId;
    /**
     * Used when the billing result carries no product; both purchase methods set it before each
     * request.
     */
    private Product pendingProduct = Product.TOUR_PACKAGE;
    private AreaUnlockHandler areaHandler = new AreaUnlockHandler();
    private PurchaseListener purchaseListener = (product, result) -> {
        progressDialog.dismiss();
        // A null product falls back to the one requested last, for example the tour package after
        // purchaseTourPackage.
        if (product == null) {
            product = pendingProduct;
        }
        int currentArea = progress.getCurrentArea().getNumber();
        // An area pass applies only while its own area is current. A result for
        // BACKSTAGE_PASS_AREA_3 while area 2 is current returns here with no dialog and no unlock,
        // and the listener stays installed.
        if ((product == Product.BACKSTAGE_PASS_AREA_2 && currentArea != 2)
                || (product == Product.BACKSTAGE_PASS_AREA_3 && currentArea != 3)
                || (product == Product.BACKSTAGE_PASS_AREA_4 && currentArea != 4)
                || (product == Product.BACKSTAGE_PASS_AREA_5 && currentArea != 5)
                || (product == Product.BACKSTAGE_PASS_AREA_6 && currentArea != 6)) {
            return;
        }

        // This icon goes into any dialog shown for this result, including the later area-unlocked
        // dialog.
        int lockIcon = R.drawable.lock_black_large;
        if (product == Product.TOUR_PACKAGE) {
            lockIcon = R.drawable.icon_large;
        }

        switch(result) {
            case SUCCESS:
                // The tour unlocks every non-DLC area at once; any other product unlocks only the
                // area that is current now.
                if (product == Product.TOUR_PACKAGE) {
                    for (Album area : progress.getAreas()) {
                        if (!area.isDlc()) {
                            area.unlock();
                        }
                    }

                    Analytics.sendEvent(getApplicationContext(), "app_flow", "purchase_unlock", "tour");
                } else {
                    progress.getCurrentArea().unlock();

                    Analytics.sendEvent(getApplicationContext(), "app_flow", "purchase_unlock", progress.getCurrentArea().getTitle());
                }
                progress.saveProgress();
                PurchasePreferences.setPurchased(product, true);
                // The unlocked dialog is raised through areaHandler with code 10, the case its
                // handleMessageNow handles. The icon resource travels in the bundle under
                // "dlc_area_id_key".
                Message message = new Message();
                message.what = 10;
                Bundle data = new Bundle();
                data.putInt("dlc_area_id_key", lockIcon);
                message.setData(data);
                areaHandler.sendMessage(message);
                break;
            case USER_CANCELLED:
                // do nothing, user cancelled
                break;
            // An already owned product is only marked as purchased here; no area is unlocked and
            // progress is not saved.
            case ALREADY_OWNED:
                if (StoreConfig.CURRENT_STORE != StoreConfig.Store.AMAZON) {
                    ProgressDialog dialog = new ProgressDialog();
                    dialog.setTitle(getString(R.string.game_purchased_title));
                    dialog.setIcon(lockIcon);
                    dialog.setMessage(getString(R.string.game_purchased_message));
                    dialog.setNeutralButton(getString(R.string.common_ok), (dialogInterface, i) -> dialogInterface.dismiss());
                    dialog.show(getSupportFragmentManager(), "already_owned_dialog");
                }
                PurchasePreferences.setPurchased(product, true);
                break;
            // Any other result counts as a failure and shows the error dialog, except for the
            // Amazon store.
            default:
                if (StoreConfig.CURRENT_STORE != StoreConfig.Store.AMAZON) {
                    ProgressDialog dialog = new ProgressDialog();
                    dialog.setTitle(getString(R.string.error_purchase_dialog_title));
                    dialog.setIcon(lockIcon);
                    dialog.setMessage(getString(R.string.error_purchase_dialog_message));
                    dialog.setNeutralButton(getString(R.string.common_ok), (d, which) -> d.dismiss());
                    dialog.show(getSupportFragmentManager(), "unlock_purchase_failure_dialog");
                }
        }
        // The listener is removed once a result has been handled, and each purchase method
        // installs it again before it starts.
        billing.setPurchaseListener(null);
    };

    /**
     * The button opens the song list for categoryId, or for the current category on the tour-only
     * screen, and finishes this screen, so Back does not return here.
     */
    private void showAreaUnlocked(final int iconId) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.setTitle(String.format(getString(R.string.game_area_unlocked_title_format),progress.getCurrentArea().getTitle()));
        dialog.setIcon(iconId);
        dialog.setMessage(String.format(getString(R.string.game_area_unlocked_message_format),progress.getCurrentArea().getTitle()));
        dialog.setNeutralButton(getString(R.string.layered_store_load_now),
                (d, which) -> {
                    Intent intent = new Intent(UnlockActivity.this, SongSelectActivity.class);
                    if (categoryId != -1) {
                        intent.putExtra("category_id", categoryId);
                    }
                    startActivity(intent);
                    finish();

                });
        dialog.show(getSupportFragmentManager(), "area_unlocked_dialog");
    }

    private void purchaseTourPackage() {
        progressDialog.show(getSupportFragmentManager(),"progress_dialog");
        // pendingProduct and the listener are set before the purchase starts, so a result that
        // arrives at once finds both already in place.
        pendingProduct = Product.TOUR_PACKAGE;
        Analytics.sendEvent(UnlockActivity.this, "app_flow", "purchase_impression", "tour");
        billing.setPurchaseListener(purchaseListener);
        billing.purchase(Product.TOUR_PACKAGE);
    }

    private void purchaseBackstagePass() {
        progressDialog.show(getSupportFragmentManager(),"progress_dialog");
        // The pass product comes from the current area number through fromLegacyId, the same
        // mapping onCreate uses for the price it shows.
        pendingProduct = Product.fromLegacyId(progress.getCurrentArea().getNumber());
        Analytics.sendEvent(getApplicationContext(), "app_flow", "purchase_impression", progress.getCurrentArea().getTitle());
        billing.setPurchaseListener(purchaseListener);
        billing.purchase(pendingProduct);
    }

    private void unlockWithStars() {
        // Unlocking by stars needs the completed count to reach the maximum total. With 30 of 30
        // the area unlocks and is saved; with 29 of 30 the not-enough-stars dialog appears.
        if (progress.getCompletedCount() >= progress.getMaxTotal()) {
            progress.getCurrentArea().unlock();
            progress.saveProgress();
            showAreaUnlocked(R.drawable.unlock_small);

            Analytics.sendEvent(getApplicationContext(), "app_flow", "star_unlock", progress.getCurrentArea().getTitle());
        } else {
            ProgressDialog dialog = new ProgressDialog();
            dialog.setTitle(getString(R.string.not_enough_stars_dialog_title));
            dialog.setIcon(R.drawable.unlock_small);
            dialog.setMessage(getString(R.string.not_enough_stars_dialog_message));
            dialog.setNeutralButton(getString(R.string.common_ok), (dialogInterface, i) -> dialogInterface.dismiss());
            dialog.show(getSupportFragmentManager(), "not_enough_stars_dialog");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        billing.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_unlock);

        // Progress and sale state come from the application's shared, lazily created instances, so
        // unlocks made here are seen by other screens.
        progress = ((WhatsTheLyricApplication)getApplicationContext()).getProgress();
        saleManager = ((WhatsTheLyricApplication)getApplicationContext()).getSaleManager();

        billing = BillingFactory.create();
        // Billing is started before any button can trigger a purchase.
        billing.start(this);

        ProgressDialog dialog = new ProgressDialog();
        dialog.setIcon(R.drawable.clock_black_large);
        dialog.setTitle(getString(R.string.purchase_dialog_title));
        dialog.setMessage(getString(R.string.purchase_dialog_message));
        dialog.setProgressOptions(true, true);
        progressDialog = dialog;

        Bundle params = getIntent().getExtras();
        categoryId = -1;
        if (params != null)
        {
            // getInt returns 0 when extras exist but lack "category_id", so -1 is kept only when
            // there is no extras bundle at all.
            categoryId = params.getInt("category_id");
        }

        TextView unlockIntroTextView = findViewById(R.id.unlock_intro_textview);
        unlockIntroTextView.setText(String.format(getString(R.string.unlock_story), progress.getCurrentArea().getTitle()));

        TextView starsEarnedCountTextView = findViewById(R.id.stars_earned_count_textview);
        starsEarnedCountTextView.setText(String.valueOf(progress.getCompletedCount()));

        TextView starsTotalCountTextView = findViewById(R.id.stars_total_count_textview);
        starsTotalCountTextView.setText(String.valueOf(progress.getMaxTotal()));

        RelativeLayout unlockWithStarsRelativeLayout = findViewById(R.id.unlock_with_stars_relativelayout);
        unlockWithStarsRelativeLayout.setOnClickListener(view -> unlockWithStars());

        TextView starCostTextView = findViewById(R.id.star_cost_textview);
        // This view shows the store price of the current area's backstage pass, looked up through
        // PurchasePreferences.
        starCostTextView.setText(PurchasePreferences.getPrice(Product.fromLegacyId(progress.getCurrentArea().getNumber())));

        RelativeLayout buyNowRelativeLayout = findViewById(R.id.buy_now_relativelayout);
        buyNowRelativeLayout.setOnClickListener(view -> {
            // For the Amazon store the purchase starts at once; otherwise a confirmation dialog
            // asks first, and its positive button starts the purchase.
            if (StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON) {
                purchaseBackstagePass();
            } else {
                ProgressDialog confirmDialog = new ProgressDialog();
                confirmDialog.setTitle(getString(R.string.unlock_dialog_title));
                confirmDialog.setIcon(R.drawable.lock_black_large);
                confirmDialog.setMessage(getString(R.string.unlock_dialog_message));
                confirmDialog.setPositiveButton(getString(R.string.purchase_button_title), (d, i) -> purchaseBackstagePass());
                confirmDialog.setNegativeButton(getString(R.string.common_cancel), (d, i) -> d.dismiss());
                confirmDialog.show(getSupportFragmentManager(), "unlock_backstage_dialog");
            }
        });

        TextView tourCostTextView = findViewById(R.id.tour_cost_textview);
        tourCostTextView.setText(PurchasePreferences.getPrice(Product.TOUR_PACKAGE));

        // The tour image switches to a badge while a sale is active for the tour package SKU.
        if (saleManager.isSaleForSku(Product.TOUR_PACKAGE.getSku())) {
            ImageView tourImage = findViewById(R.id.tour_image);
            tourImage.setImageResource(R.drawable.icon_badge);
        }

        RelativeLayout buyTourRelativeLayout = findViewById(R.id.buy_tour_relativelayout);
        buyTourRelativeLayout.setOnClickListener(view -> {
            if (StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON) {
                purchaseTourPackage();
            } else {
                ProgressDialog confirmDialog = new ProgressDialog();
                confirmDialog.setTitle(getString(R.string.tour_dialog_title));
                confirmDialog.setIcon(R.drawable.icon_large);
                confirmDialog.setMessage(getString(R.string.tour_dialog_message));
                confirmDialog.setPositiveButton(getString(R.string.purchase_button_title), (d, i) -> purchaseTourPackage());
                confirmDialog.setNegativeButton(getString(R.string.common_cancel), (d, i) -> d.dismiss());
                confirmDialog.show(getSupportFragmentManager(), "unlock_tour_dialog");
            }
        });

        Button backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(view -> finish());

        // Without a category only the tour package is offered
        if (categoryId == -1) {
            // This replaces the intro text set above, after all the views have been wired up.
            unlockIntroTextView.setText(R.string.legacy_expansion_header);
            unlockWithStarsRelativeLayout.setVisibility(View.GONE);
            buyNowRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        if (billing != null) {
            billing.onDestroy();
        }
        // Detaching the activity on destroy drops the handler's reference to it.
        areaHandler.setActivity(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (billing != null) {
            billing.onPause();
        }

        areaHandler.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (billing != null) {
            billing.onResume();
        }

        // The handler is paused together with the activity, and it is given the current activity
        // instance before it resumes.
        areaHandler.setActivity(this);
        areaHandler.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A screen view is logged on every start, including a return from another activity.
        Analytics.sendScreenView(this, "UnlockActivity");
    }

    /**
     * A static nested class, so it reaches the activity only through the field that setActivity
     * sets and clears.
     */
    private static class AreaUnlockHandler extends QueuingHandler {
        protected UnlockActivity activity;

        final void setActivity(UnlockActivity activity) {
            this.activity = activity;
        }

        @Override
        protected boolean shouldQueue(Message msg) {
            // Every message is accepted for queueing.
            return true;
        }

        @Override
        protected void handleMessageNow(Message msg) {
            switch(msg.what) {
                case 10:
                    int iconId = msg.getData().getInt("dlc_area_id_key");
                    // This uses whichever activity setActivity stored last.
                    activity.showAreaUnlocked(iconId);
                    break;

            }
        }

    }

}

/*
 * The screen reads the shared wallet, shows its balance, and labels each pack button with its coin
 * count and stored price. A button click starts a purchase through the billing service. The
 * service's results come back to purchaseListener, which credits coins or shows an error. The
 * billing service is created and started in onCreate and released in onDestroy.
 */
package com.sytetor.whatsthelyric;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.sytetor.whatsthelyric.billing.BillingFactory;
import com.sytetor.whatsthelyric.billing.BillingService;
import com.sytetor.whatsthelyric.billing.Product;
import com.sytetor.whatsthelyric.billing.PurchaseListener;
import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.billing.PurchaseResult;
import com.sytetor.whatsthelyric.model.CoinWallet;
import com.sytetor.whatsthelyric.ui.ProgressDialog;

/**
 * Coin store: sells the three coin packs. The purchase listener is set before billing starts, so
 * coin packs bought earlier but not yet credited are credited here too.
 */
public class AddCoinsActivity extends OrientationLockActivity {
    /**
     * PACKS, PACK_COINS and PACK_BUTTONS are parallel arrays: index i in each describes the same
     * pack, so all three must keep the same order and length.
     */
    private static final Product[] PACKS = {Product.SMALL_COIN_ADD, Product.MEDIUM_COIN_ADD, Product.LARGE_COIN_ADD};
    private static final int[] PACK_COINS = {R.integer.coins_small_pack, R.integer.coins_medium_pack, R.integer.coins_large_pack};
    private static final int[] PACK_BUTTONS = {R.id.small_pack_button, R.id.medium_pack_button, R.id.large_pack_button};

    private BillingService billing;
    private CoinWallet wallet;

    /**
     * Credits the coin count at the index whose pack equals the product. A product not in PACKS
     * adds nothing but still refreshes the display. A cancelled purchase shows nothing; every
     * other non-success result shows an error dialog.
     */
    private PurchaseListener purchaseListener = (product, result) -> {
        if (result == PurchaseResult.SUCCESS) {
            for (int i = 0; i < PACKS.length; i++) {
                if (PACKS[i] == product)
                    wallet.addCoins(getResources().getInteger(PACK_COINS[i]));
            }
            showCoins();
        } else if (result != PurchaseResult.USER_CANCELLED) {
            ProgressDialog dialog = new ProgressDialog();
            dialog.setTitle(getString(R.string.error_purchase_dialog_title));
            dialog.setIcon(R.drawable.ic_coin_bag);
            dialog.setMessage(getString(R.string.error_purchase_dialog_message));
            dialog.setNeutralButton(getString(R.string.common_ok), (d, which) -> d.dismiss());
            dialog.show(getSupportFragmentManager(), "add_coins_failure_dialog");
        }
    };

    /**
     * Also runs when billing is ready, since the prices arrive with it.
     */
    private void showCoins() {
        ((TextView) findViewById(R.id.coins_count_textview)).setText(String.valueOf(wallet.getCoins()));
        // Each button gets add_coins_pack formatted with that pack's coin count and whatever price
        // PurchasePreferences holds for it, which may be unset until billing has reported prices.
        for (int i = 0; i < PACKS.length; i++) {
            ((Button) findViewById(PACK_BUTTONS[i])).setText(getString(R.string.add_coins_pack,
                    getResources().getInteger(PACK_COINS[i]), PurchasePreferences.getPrice(PACKS[i])));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_coins);

        // The wallet comes from the application, so coins credited here change the same balance
        // that other screens read.
        wallet = ((WhatsTheLyricApplication) getApplicationContext()).getWallet();

        billing = BillingFactory.create();
        billing.setPurchaseListener(purchaseListener);
        // The ready flag is ignored: the display is refreshed on success or failure alike.
        billing.setReadyListener(ready -> showCoins());
        billing.start(this);

        for (int i = 0; i < PACKS.length; i++) {
            // A fresh local per iteration is what each click lambda captures, since the loop index
            // itself cannot be captured.
            Product pack = PACKS[i];
            findViewById(PACK_BUTTONS[i]).setOnClickListener(view -> billing.purchase(pack));
        }
        findViewById(R.id.back_button).setOnClickListener(view -> finish());
        // Fills the screen immediately, before billing is ready, using whatever balance and prices
        // are stored.
        showCoins();
    }

    @Override
    protected void onDestroy() {
        // The billing service is told first, while the activity is still intact.
        billing.onDestroy();
        super.onDestroy();
    }
}

/*
 * start connects the client, queries details for every product, stores their prices, then queries
 * owned purchases and grants them as restored. Only after all of that does it report readiness.
 * Live purchases come back through onPurchasesUpdated and are granted as fresh. grant either
 * consumes a pack or stores and acknowledges an entitlement, and its outcome reaches the screen
 * through report. Every callback checks its listener for null at call time, so a missing listener
 * silently drops the result.
 */
package com.sytetor.whatsthelyric.billing.standard;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.sytetor.whatsthelyric.billing.BillingService;
import com.sytetor.whatsthelyric.billing.Product;
import com.sytetor.whatsthelyric.billing.PurchaseListener;
import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.billing.PurchaseResult;
import com.sytetor.whatsthelyric.billing.ReadyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Google Play billing. start loads the prices and the owned purchases, then reports readiness;
 * listeners are read when a result arrives, so results after onDestroy reach no screen.
 */
public class StandardBillingService implements BillingService {
    /**
     * Kept only to launch billing flows; it is null after onDestroy, so purchase must not be
     * called then.
     */
    private Activity activity;
    private BillingClient client;
    /**
     * Holds the product of the latest purchase call. Failure, cancel and already-owned results
     * carry no purchase, so they are reported against this product. It is null until purchase is
     * first called.
     */
    private Product pendingProduct;
    private PurchaseListener purchaseListener;
    private ReadyListener readyListener;

    /**
     * Consumables are consumed before SUCCESS is reported, so a pack is credited once; an
     * entitlement is stored as purchased and acknowledged. A restored consumable stays unconsumed
     * while no purchase listener could credit it.
     */
    private void grant(Purchase purchase, boolean restored) {
        Product product = Product.fromSku(purchase.getProductId());
        // The account may hold a product this build doesn't list; it is left alone.
        if (product == null)
            return;
        if (product.isConsumable()) {
            if (!restored || purchaseListener != null) {
                client.consumeAsync(purchase.getPurchaseToken(), (code, token) -> {
                    // A failed consume is reported only for a fresh purchase; a restored one fails
                    // silently.
                    if (code == BillingResponseCode.OK)
                        report(product, PurchaseResult.SUCCESS);
                    else if (!restored)
                        report(product, PurchaseResult.FAILURE);
                });
            }
        } else {
            // The flag is set whether or not acknowledgement succeeds, because the acknowledgement
            // result is never checked.
            PurchasePreferences.setPurchased(product, true);
            if (!purchase.isAcknowledged())
                client.acknowledgePurchase(purchase.getPurchaseToken());
            // Restored entitlements are granted silently; only a fresh purchase reports SUCCESS.
            if (!restored)
                report(product, PurchaseResult.SUCCESS);
        }
    }

    /**
     * OK grants every returned purchase as fresh. Every other code is reported once, against
     * pendingProduct rather than the purchase list.
     */
    private void onPurchasesUpdated(int code, List<Purchase> purchases) {
        switch (code) {
            case BillingResponseCode.OK:
                for (Purchase purchase : purchases)
                    grant(purchase, false);
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                report(pendingProduct, PurchaseResult.ALREADY_OWNED);
                break;
            case BillingResponseCode.USER_CANCELED:
                report(pendingProduct, PurchaseResult.USER_CANCELLED);
                break;
            default:
                report(pendingProduct, PurchaseResult.FAILURE);
        }
    }

    private void ready(boolean success) {
        // A result with no listener set, for example after onDestroy, is dropped.
        if (readyListener != null)
            readyListener.onReady(success);
    }

    private void report(Product product, PurchaseResult result) {
        if (purchaseListener != null)
            purchaseListener.onPurchaseComplete(product, result);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing flow reports through the purchases listener, never through activity results.
        return false;
    }

    @Override
    public void purchase(Product product) {
        // Recorded before launching, so results for this flow are attributed to this product.
        pendingProduct = product;
        // Needs start to have run first, since client is created there. A flow that fails to
        // launch is reported as FAILURE immediately; a launched flow reports later through
        // onPurchasesUpdated.
        if (client.launchBillingFlow(activity, product.getSku()) != BillingResponseCode.OK)
            report(product, PurchaseResult.FAILURE);
    }

    @Override
    public void start(Activity activity) {
        this.activity = activity;
        // Purchase updates are routed to onPurchasesUpdated from the moment the client exists,
        // even before the connection completes.
        client = new BillingClient(this::onPurchasesUpdated);
        client.startConnection(setupCode -> {
            // A failed connection reports not ready and skips both queries.
            if (setupCode != BillingResponseCode.OK) {
                ready(false);
                return;
            }
            List<String> skus = new ArrayList<>();
            for (Product product : Product.values()) {
                skus.add(product.getSku());
            }
            client.queryProductDetailsAsync(skus, (pricesCode, prices) -> {
                // Prices are stored from whatever map came back, whatever pricesCode says; only
                // readiness depends on the code.
                for (Map.Entry<String, String> price : prices.entrySet()) {
                    PurchasePreferences.setPrice(Product.fromSku(price.getKey()), price.getValue());
                }
                // Purchases are queried only after the prices are stored, so the ready listener
                // sees both.
                client.queryPurchasesAsync((purchasesCode, purchases) -> {
                    // Restored purchases depend only on this query's code, not on the prices
                    // result.
                    if (purchasesCode == BillingResponseCode.OK) {
                        for (Purchase purchase : purchases)
                            grant(purchase, true);
                    }
                    // Readiness is true only when both queries returned OK. For example, prices OK
                    // with purchases failing gives false.
                    ready(pricesCode == BillingResponseCode.OK && purchasesCode == BillingResponseCode.OK);
                });
            });
        });
    }

    @Override
    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    @Override
    public void onDestroy() {
        // Clearing the listeners makes callbacks that arrive later report to nobody.
        readyListener = null;
        purchaseListener = null;
        activity = null;
    }

    @Override
    public void onPause() {
        // Do nothing.
    }

    @Override
    public void onResume() {
        // Do nothing.
    }
}

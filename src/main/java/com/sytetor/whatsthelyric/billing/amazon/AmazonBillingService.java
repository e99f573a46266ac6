/*
 * Adapts the Amazon in-app purchasing SDK to BillingService. start registers an
 * AmazonPurchasingListener, which receives every asynchronous response, then asks for the prices
 * of all products and for the purchase history. The listener reads the package-visible listener
 * fields here to report readiness and purchases back to the app.
 */
package com.sytetor.whatsthelyric.billing.amazon;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.sytetor.whatsthelyric.billing.BillingService;
import com.sytetor.whatsthelyric.billing.Product;
import com.sytetor.whatsthelyric.billing.PurchaseListener;
import com.sytetor.whatsthelyric.billing.ReadyListener;

import java.util.TreeSet;

public class AmazonBillingService implements BillingService {
    /**
     * Package-visible so AmazonPurchasingListener can read them; null means no one is notified.
     */
    PurchaseListener purchaseListener;
    ReadyListener readyListener;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Amazon results come through the registered listener, not through activity results, so
        // nothing is consumed here.
        return false;
    }

    @Override
    public void purchase(Product product) {
        // Returns at once; the outcome arrives later in
        // AmazonPurchasingListener.onPurchaseResponse.
        PurchasingService.purchase(product.getSku());
    }

    @Override
    public void start(Activity activity) {
        PurchasingListener listener = new AmazonPurchasingListener(activity, this);
        PurchasingService.registerListener(activity, listener);

        TreeSet<String> skus = new TreeSet<>();
        for (Product product : Product.values()) {
            skus.add(product.getSku());
        }
        PurchasingService.getProductData(skus);
        // true asks for purchase updates from the beginning rather than since the last call; the
        // listener pages onward with false.
        PurchasingService.getPurchaseUpdates(true);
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
        readyListener = null;
        purchaseListener = null;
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

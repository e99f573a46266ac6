/*
 * Declares the store-neutral billing contract that callers use. An implementation is started with
 * an activity, reports readiness and purchase outcomes through the two listeners, and follows the
 * activity lifecycle.
 */
package com.sytetor.whatsthelyric.billing;

import android.app.Activity;
import android.content.Intent;

public interface BillingService {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
    void purchase(Product product);
    void start(Activity activity);
    void setReadyListener(ReadyListener readyListener);
    void setPurchaseListener(PurchaseListener purchaseListener);
    void onDestroy();
    void onPause();
    void onResume();
}

// Stand-in for Google Play Billing's BillingClient: a local store that answers unpaid (purchases fail, nothing owned, no prices) unless a test says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plain arguments stand in for the library's params builders and an int response code for its
 * BillingResult. Results reach the listeners later on the main looper, as the library's do. The
 * store account (owned purchases, prices, next purchase answer) is static, like one device account,
 * and only the static test calls below change what it holds.
 */
public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface BillingClientStateListener {
        void onBillingSetupFinished(int responseCode);
    }

    /** Gets the formatted price of each asked product the store has a price for. */
    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(int responseCode, Map<String, String> prices);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(int responseCode, List<Purchase> purchases);
    }

    /** Gets the outcome of a billing flow; purchases is null unless the code is OK. */
    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(int responseCode, String purchaseToken);
    }

    private static final Map<String, String> prices = new HashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int nextPurchaseResponse = BillingResponseCode.ERROR;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected = false;

    public BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Test call: the next billing flow ends with this code; OK buys the product. Later flows get ERROR again. */
    public static void setNextPurchaseResponse(int responseCode) {
        nextPurchaseResponse = responseCode;
    }

    /** Test call: the account owns the product, unconsumed and unacknowledged. */
    public static void addOwned(String productId) {
        owned.put(productId, new Purchase(productId, UUID.randomUUID().toString()));
    }

    /** Test call: the store lists the product at this formatted price; a product without one gets no details. */
    public static void setPrice(String productId, String formattedPrice) {
        prices.put(productId, formattedPrice);
    }

    /** Test call: back to the unpaid store. */
    public static void reset() {
        prices.clear();
        owned.clear();
        nextPurchaseResponse = BillingResponseCode.ERROR;
    }

    public void startConnection(BillingClientStateListener listener) {
        // Always reports OK and stays connected from then on. The library can report a setup
        // failure and later call onBillingServiceDisconnected, which this listener has no method
        // for.
        handler.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(BillingResponseCode.OK);
        });
    }

    public void queryProductDetailsAsync(List<String> productIds, ProductDetailsResponseListener listener) {
        Map<String, String> found = new HashMap<>();
        for (String productId : productIds) {
            if (prices.containsKey(productId))
                found.put(productId, prices.get(productId));
        }
        handler.post(() -> listener.onProductDetailsResponse(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, found));
    }

    public void queryPurchasesAsync(PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(owned.values());
        handler.post(() -> listener.onQueryPurchasesResponse(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, purchases));
    }

    /**
     * Returns OK when the flow starts; its outcome goes to the PurchasesUpdatedListener. No
     * purchase screen here: the flow ends at once with the answer a test set, else ERROR.
     */
    public int launchBillingFlow(Activity activity, String productId) {
        if (!connected)
            return BillingResponseCode.SERVICE_DISCONNECTED;
        int response = owned.containsKey(productId) ? BillingResponseCode.ITEM_ALREADY_OWNED : nextPurchaseResponse;
        nextPurchaseResponse = BillingResponseCode.ERROR;
        List<Purchase> purchases = null;
        if (response == BillingResponseCode.OK) {
            addOwned(productId);
            purchases = Collections.singletonList(owned.get(productId));
        }
        List<Purchase> result = purchases;
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(response, result));
        return BillingResponseCode.OK;
    }

    /** Removes the purchase from the account, so the product can be bought again. */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        Purchase purchase = find(purchaseToken);
        if (purchase != null)
            owned.remove(purchase.getProductId());
        handler.post(() -> listener.onConsumeResponse(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, purchaseToken));
    }

    /**
     * Takes no listener and answers nothing; an unknown token is ignored. The library answers
     * through an AcknowledgePurchaseResponseListener.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Purchase purchase = find(purchaseToken);
        if (purchase != null)
            purchase.acknowledged = true;
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getPurchaseToken().equals(purchaseToken))
                return purchase;
        }
        return null;
    }
}

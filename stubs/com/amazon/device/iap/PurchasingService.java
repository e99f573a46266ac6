// Stand-in for Amazon In-App Purchasing's PurchasingService: answers unpaid (no product data, an empty history, failed purchases) unless a test calls sell(); answers on the main looper; no Amazon store here.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    /** Products on sale, by SKU: none unless a test calls sell(). */
    public static final Map<String, Product> CATALOG = new HashMap<>();
    /** Receipts of the purchases made, oldest first. */
    public static final List<Receipt> HISTORY = new ArrayList<>();
    /** Fulfillment results reported, by receipt id. */
    public static final Map<String, FulfillmentResult> FULFILLED = new HashMap<>();

    private static PurchasingListener listener;
    private static int delivered;

    /** A test's own call: puts the SKU on sale, so product data lists it and purchases of it succeed. */
    public static void sell(String sku, ProductType type, String price) {
        CATALOG.put(sku, new Product(sku, type, price));
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Returns nothing, as do getPurchaseUpdates and purchase, and no response here carries a
     * request id. The Amazon library's methods return a RequestId that the matching response
     * carries.
     */
    public static void getProductData(Set<String> skus) {
        Map<String, Product> data = new HashMap<>();
        for (String sku : skus) {
            if (CATALOG.containsKey(sku)) {
                data.put(sku, CATALOG.get(sku));
            }
        }
        Log.i("PurchasingService", "product data " + data.keySet());
        PurchasingListener l = listener;
        // Always SUCCESSFUL. SKUs not in CATALOG are simply left out of the map, whereas the
        // Amazon response also reports unavailable SKUs.
        post(() -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, data)));
    }

    /** The whole history when reset, else the receipts made since the last call. */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts = new ArrayList<>(HISTORY.subList(reset ? 0 : Math.min(delivered, HISTORY.size()), HISTORY.size()));
        delivered = HISTORY.size();
        Log.i("PurchasingService", receipts.size() + " receipts");
        PurchasingListener l = listener;
        // hasMore is always false, so every receipt comes in one response, where the Amazon store
        // may page them.
        post(() -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false)));
    }

    public static void purchase(String sku) {
        Product product = CATALOG.get(sku);
        PurchaseResponse response;
        if (product == null) {
            // Nothing bought: the receipt only names the SKU asked for.
            response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, new Receipt(null, sku, null, false));
        } else {
            response = null;
            // An entitlement is bought once.
            for (Receipt receipt : HISTORY) {
                if (product.getProductType() == ProductType.ENTITLED && receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                    response = new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, receipt);
                }
            }
            if (response == null) {
                Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, product.getProductType(), false);
                HISTORY.add(receipt);
                response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
            }
        }
        Log.i("PurchasingService", "purchase " + sku + ": " + response.getRequestStatus());
        PurchaseResponse r = response;
        PurchasingListener l = listener;
        post(() -> l.onPurchaseResponse(r));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        FULFILLED.put(receiptId, result);
        Log.i("PurchasingService", "fulfillment " + receiptId + ": " + result);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

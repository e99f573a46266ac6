/*
 * Handles the Amazon SDK's asynchronous responses for one AmazonBillingService. Product data
 * writes store prices into PurchasePreferences. Purchase responses and purchase-history pages
 * record entitlements, report outcomes to the service's PurchaseListener and confirm receipts as
 * fulfilled. The four flags track the two setup requests, and whichever of the two finishes last
 * fires the ReadyListener, passing true only when both succeeded; setup counts as done only after
 * the last history page or a failure.
 */
package com.sytetor.whatsthelyric.billing.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.sytetor.whatsthelyric.billing.Product;
import com.sytetor.whatsthelyric.billing.PurchaseListener;
import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.billing.PurchaseResult;
import com.sytetor.whatsthelyric.billing.ReadyListener;

import java.util.Map;

public class AmazonPurchasingListener implements PurchasingListener {

    /**
     * Done flags gate the ready callback; succeeded flags only decide its argument.
     */
    private boolean productsDone = false;
    private boolean productsSucceeded = false;
    private AmazonBillingService amazonService;
    private boolean updatesDone = false;
    private boolean updatesSucceeded = false;

    public AmazonPurchasingListener(Context context, AmazonBillingService amazonService) {
        this.amazonService = amazonService;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        // Product data is a single response, so this always counts as finished, whatever its
        // status.
        boolean done = true;

        switch (productDataResponse.getRequestStatus()) {
            case SUCCESSFUL:
                final Map<String, com.amazon.device.iap.model.Product> map = productDataResponse.getProductData();
                for (String key : map.keySet()) {
                    final com.amazon.device.iap.model.Product product = map.get(key);
                    // Each returned store product's price string replaces the stored price for the
                    // matching local product.
                    PurchasePreferences.setPrice(Product.fromSku(product.getSku()), product.getPrice());
                }
                productsSucceeded = true;
                break;
            case FAILED:
            case NOT_SUPPORTED:
                productsSucceeded = false;
                break;
        }

        productsDone = done;

        // Example: if purchase updates already finished successfully and this product request
        // failed, onReady(false) is sent here; if updates are still paging, nothing is sent yet
        // and onPurchaseUpdatesResponse sends it later.
        if (done && updatesDone) {
            ReadyListener listener = amazonService.readyListener;
            if (listener != null) {
                boolean success = productsSucceeded && updatesSucceeded;
                listener.onReady(success);
            }
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        PurchaseListener purchaseListener = amazonService.purchaseListener;
        final Product product = Product.fromSku(purchaseResponse.getReceipt().getSku());
        switch (purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                // Only entitlements are stored as owned; consumables are handed to the listener
                // without saving state.
                if (purchaseResponse.getReceipt().getProductType() == ProductType.ENTITLED)
                    PurchasePreferences.setPurchased(product, true);
                if (purchaseListener != null)
                    purchaseListener.onPurchaseComplete(product, PurchaseResult.SUCCESS);
                // Confirms delivery after the listener has run, for consumables and entitlements
                // alike.
                PurchasingService.notifyFulfillment(purchaseResponse.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                break;
            // No ownership is written here, even for an entitlement.
            case ALREADY_PURCHASED:
                if (purchaseListener != null)
                    purchaseListener.onPurchaseComplete(product, PurchaseResult.ALREADY_OWNED);
                break;
            case INVALID_SKU:
            case NOT_SUPPORTED:
            case FAILED:
                if (purchaseListener != null)
                    purchaseListener.onPurchaseComplete(product, PurchaseResult.FAILURE);
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        boolean done;

        if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                Product product = Product.fromSku(receipt.getSku());
                // A cancelled entitlement clears ownership; cancelled consumables are skipped, and
                // consumables are only replayed when a PurchaseListener is set.
                if (receipt.getProductType() == ProductType.ENTITLED)
                    PurchasePreferences.setPurchased(product, !receipt.isCanceled());
                else if (receipt.getProductType() == ProductType.CONSUMABLE &&
                        amazonService.purchaseListener != null && !receipt.isCanceled())
                    amazonService.purchaseListener.onPurchaseComplete(product, PurchaseResult.SUCCESS);
                // Every receipt in the page is confirmed, including cancelled ones.
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            }
            // More pages remain, so the next one is requested without reset and updatesDone stays
            // false, which makes readiness wait for it.
            if (purchaseUpdatesResponse.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
                done = false;
            } else {
                done = true;
                updatesDone = done;
                updatesSucceeded = true;
            }
        } else {
            // A failed page still ends setup, so readiness is reported rather than left pending.
            done = true;
            updatesDone = done;
            updatesSucceeded = false;
        }

        if (productsDone && updatesDone) {
            ReadyListener listener = amazonService.readyListener;
            if (listener != null) {
                boolean success = productsSucceeded && updatesSucceeded;
                listener.onReady(success);
            }
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // User data is not used.
    }
}

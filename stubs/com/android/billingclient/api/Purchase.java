// Stand-in for Google Play Billing's Purchase: one owned product of the local store account in BillingClient.
package com.android.billingclient.api;

public class Purchase {
    private final String productId;
    private final String purchaseToken;
    boolean acknowledged = false;

    Purchase(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * One product id, where the library's Purchase lists its products in getProducts().
     */
    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}

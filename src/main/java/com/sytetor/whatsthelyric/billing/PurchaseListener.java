/*
 * Callback through which billing services report the outcome for a product.
 */
package com.sytetor.whatsthelyric.billing;

public interface PurchaseListener {
    void onPurchaseComplete(Product product, PurchaseResult result);
}

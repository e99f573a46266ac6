/*
 * Outcomes handed to PurchaseListener after a purchase attempt or a replayed receipt.
 */
package com.sytetor.whatsthelyric.billing;

public enum PurchaseResult {
    SUCCESS, FAILURE, ALREADY_OWNED, USER_CANCELLED
}

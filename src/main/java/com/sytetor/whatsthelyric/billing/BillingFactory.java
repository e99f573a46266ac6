/*
 * Picks the store-specific billing implementation from the build's StoreConfig.CURRENT_STORE: the
 * Amazon service when the store is AMAZON, and the standard one for any other value.
 */
package com.sytetor.whatsthelyric.billing;

import com.sytetor.whatsthelyric.StoreConfig;
import com.sytetor.whatsthelyric.billing.amazon.AmazonBillingService;
import com.sytetor.whatsthelyric.billing.standard.StandardBillingService;

public class BillingFactory {
    public static BillingService create() {
        return StoreConfig.CURRENT_STORE == StoreConfig.Store.AMAZON ?
                new AmazonBillingService() :
                new StandardBillingService();
    }
}

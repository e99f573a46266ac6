// Stand-in for Amazon In-App Purchasing's ProductType.
package com.amazon.device.iap.model;

public enum ProductType {
    /**
     * No SUBSCRIPTION here, which the Amazon enum also has.
     */
    CONSUMABLE, ENTITLED
}

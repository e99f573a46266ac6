/*
 * Lists every purchasable item with its store SKU and two flags: consumable marks only the three
 * coin packs, and free marks only DLC_AREA_50. Items can be looked up from a store SKU or from an
 * older integer id. PurchasePreferences reads the free flag to decide pricing and ownership.
 */
package com.sytetor.whatsthelyric.billing;

public enum Product {
    SMALL_COIN_ADD("com.sytetor.whatsthelyric.small_coin_add", true, false),
    MEDIUM_COIN_ADD("com.sytetor.whatsthelyric.medium_coin_add", true, false),
    LARGE_COIN_ADD("com.sytetor.whatsthelyric.large_coin_add", true, false),
    TOUR_PACKAGE("com.sytetor.whatsthelyric.tour_package", false, false),
    BACKSTAGE_PASS_AREA_2("com.sytetor.whatsthelyric.backstage_pass_area_2", false, false),
    BACKSTAGE_PASS_AREA_3("com.sytetor.whatsthelyric.backstage_pass_area_3", false, false),
    BACKSTAGE_PASS_AREA_4("com.sytetor.whatsthelyric.backstage_pass_area_4", false, false),
    BACKSTAGE_PASS_AREA_5("com.sytetor.whatsthelyric.backstage_pass_area_5", false, false),
    BACKSTAGE_PASS_AREA_6("com.sytetor.whatsthelyric.backstage_pass_area_6", false, false),
    DLC_AREA_10("com.sytetor.whatsthelyric.dlc_area_10", false, false),
    /**
     * The only constant flagged free, so PurchasePreferences reports it as owned and gives it the
     * free label without any purchase.
     */
    DLC_AREA_50("com.sytetor.whatsthelyric.dlc_area_50", false, true);

    private final boolean consumable;
    private final boolean free;
    private final String sku;

    Product(String sku, boolean consumable, boolean free) {
        this.sku = sku;
        this.consumable = consumable;
        this.free = free;
    }

    /**
     * Worked example: 10 gives DLC_AREA_10, while 7, 0 or a negative id all fall to
     * BACKSTAGE_PASS_AREA_2; the coin packs and TOUR_PACKAGE cannot be reached from an id.
     */
    public static Product fromLegacyId(int id) {
        // The identifiers are the area numbers; anything else maps to area 2.
        Product product;
        switch (id) {
            case 2:
                product = BACKSTAGE_PASS_AREA_2;
                break;
            case 3:
                product = BACKSTAGE_PASS_AREA_3;
                break;
            case 4:
                product = BACKSTAGE_PASS_AREA_4;
                break;
            case 5:
                product = BACKSTAGE_PASS_AREA_5;
                break;
            case 6:
                product = BACKSTAGE_PASS_AREA_6;
                break;
            case 10:
                product = DLC_AREA_10;
                break;
            case 50:
                product = DLC_AREA_50;
                break;
            default:
                product = BACKSTAGE_PASS_AREA_2;
        }

        return product;
    }

    /**
     * Linear scan over all constants comparing with equals, so a null or unknown SKU returns null
     * and callers must handle that.
     */
    public static Product fromSku(String sku) {
        for (Product product : values()) {
            if (product.getSku().equals(sku))
                return product;
        }

        return null;
    }

    public String getSku() {
        return sku;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public boolean isFree() {
        return free;
    }
}

// Stand-in for Amazon In-App Purchasing's Product: a SKU on sale, its type and price.
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String price;

    public Product(String sku, ProductType productType, String price) {
        // The Amazon Product also carries a title, description and icon URL.
        this.sku = sku;
        this.productType = productType;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }
}

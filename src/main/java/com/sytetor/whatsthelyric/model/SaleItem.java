/*
 * Describes one purchasable product in a sale: id, title, description, and free-form string
 * properties. Its display name is either a cached value or the stored price for the product. It is
 * Parcelable, with writeToParcel and SaleItem(Parcel) keeping the same field order.
 */
package com.sytetor.whatsthelyric.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytetor.whatsthelyric.billing.PurchasePreferences;
import com.sytetor.whatsthelyric.billing.Product;

import java.util.HashMap;

public class SaleItem implements Parcelable {
    private String productId;
    private String title;
    private String description;
    /**
     * Only the parcel constructor assigns this. An item made with the public constructor has null
     * here, so getName looks up the price.
     */
    private String cachedName = null;
    private HashMap<String,String> properties;

    public void putProperty(String key, String value) {
        // A repeated key overwrites the earlier value.
        this.properties.put(key,value);
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        if (cachedName != null) {
            return cachedName;
        } else {
            // Maps the product id to a Product and returns the price PurchasePreferences holds for
            // it. The result is not stored, so each call looks it up again.
            return PurchasePreferences.getPrice(Product.fromSku(productId));
        }
    }

    public String getProperty(String key) {
        // Returns null for a key that was never put.
        return properties.get(key);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(productId);
        parcel.writeString(title);
        // cachedName may be null; Parcel.writeString accepts null and readString returns it as
        // null.
        parcel.writeString(cachedName);
        parcel.writeString(description);
        parcel.writeInt(properties.size());
        // HashMap order is unspecified, but each key travels with its value, so the rebuilt map
        // matches.
        for (String key : properties.keySet()) {
            parcel.writeString(key);
            parcel.writeString(properties.get(key));
        }
    }

    public SaleItem(String productId, String title, String description) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.properties = new HashMap<>();
    }

    private SaleItem(Parcel in) {
        this.productId = in.readString();
        this.title = in.readString();
        this.cachedName = in.readString();
        this.description = in.readString();
        int count = in.readInt();
        this.properties = new HashMap<>();
        for (int i = 0; i < count; i++) {
            this.properties.put(in.readString(),in.readString());
        }
    }

    /**
     * Parcelable requires this CREATOR; Sale's reader finds it through SaleItem's class loader.
     */
    public static final Parcelable.Creator<SaleItem> CREATOR
            = new Parcelable.Creator<SaleItem>() {
        @Override
        public SaleItem createFromParcel(Parcel in) {
            return new SaleItem(in);
        }

        @Override
        public SaleItem[] newArray(int size) {
            return new SaleItem[size];
        }
    };
}

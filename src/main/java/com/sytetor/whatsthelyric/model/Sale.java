/*
 * Represents a sale of a given type with a number, title and timestamp, and items kept in
 * insertion order and keyed by product id. It is Parcelable so it can be passed between Android
 * components. writeToParcel and the private Parcel constructor must read and write fields in the
 * same order.
 */
package com.sytetor.whatsthelyric.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

public class Sale implements Parcelable {
    /**
     * Parcels carry the ordinal, which is turned back into a constant through values().
     */
    public enum SaleType {
        COINS,TOUR,DLC
    }

    private int number;
    private SaleType type;
    private String title;
    private long timestamp;
    /**
     * LinkedHashMap keeps insertion order for getItem(i). Re-adding a product id replaces the item
     * but keeps its first position.
     */
    private LinkedHashMap<String,SaleItem> items;

    public void addItem(SaleItem item) {
        items.put(item.getProductId(), item);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getItemCount() {
        return items.size();
    }

    public int getNumber() {
        return number;
    }

    public SaleItem getItem(int i) {
        if (i < items.size()) {
            // Copies every value into an array on each call: with items A, B, C, i = 1 gives B,
            // and i >= 3 gives null.
            return (SaleItem) items.values().toArray()[i];
        }
        return null;
    }

    public SaleType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasItem(String productId) {
        return items.containsKey(productId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order: number, type ordinal, title, timestamp, count, then key/item pairs; Sale(Parcel)
        // reads the same order.
        parcel.writeInt(number);
        parcel.writeInt(type.ordinal());
        parcel.writeString(title);
        parcel.writeLong(timestamp);
        parcel.writeInt(items.size());
        for (String key : items.keySet()) {
            parcel.writeString(key);
            // The key is written before each item so the reader can rebuild the map in the same
            // order.
            parcel.writeParcelable(items.get(key),0);
        }
    }

    public Sale(int number, SaleType type, String title, long timestamp) {
        this.number = number;
        this.type = type;
        this.title = title;
        this.timestamp = timestamp;
        this.items = new LinkedHashMap<>();
    }

    private Sale(Parcel in) {
        this.number = in.readInt();
        this.type = SaleType.values()[in.readInt()];
        this.title = in.readString();
        this.timestamp = in.readLong();
        int count = in.readInt();
        this.items = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            // SaleItem's class loader lets readParcelable find SaleItem.CREATOR for each nested
            // item.
            this.items.put(in.readString(),in.readParcelable(SaleItem.class.getClassLoader()));
        }
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild Sale objects from a parcel.
     */
    public static final Parcelable.Creator<Sale> CREATOR
            = new Parcelable.Creator<Sale>() {
        @Override
        public Sale createFromParcel(Parcel in) {
            return new Sale(in);
        }

        @Override
        public Sale[] newArray(int size) {
            return new Sale[size];
        }
    };
}

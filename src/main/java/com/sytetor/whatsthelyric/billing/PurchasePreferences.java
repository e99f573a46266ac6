/*
 * Keeps purchase ownership and store prices in the default SharedPreferences behind static
 * methods. init must run before any other call, since it sets prefs, loads the two label strings
 * and builds the per-product ownership keys by passing each SKU through HexCodec.encode. Prices
 * are stored under the plain SKU plus "_price", while ownership flags use the encoded keys.
 */
package com.sytetor.whatsthelyric.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AndroidRuntimeException;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.device.HexCodec;

import java.util.HashMap;

public class PurchasePreferences {
    private static String defaultPrice;
    private static String freePrice;

    private static HashMap<Product, String> productKeys = new HashMap<>();
    private static SharedPreferences prefs;

    /**
     * Turns any failure of the encoding into an unchecked AndroidRuntimeException, so init fails
     * instead of leaving a product without a key.
     */
    private static String encryptKey(String key) {
        try {
            return HexCodec.encode(key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new AndroidRuntimeException("Could not encrypt preference key");
        }
    }

    public static String getPrice(Product product) {
        if (product.isFree()) {
            return freePrice;
        } else {
            return prefs.getString(product.getSku() + "_price", defaultPrice);
        }
    }

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        defaultPrice = context.getString(R.string.purchase_button);
        freePrice = context.getString(R.string.free);

        for (Product product : Product.values()) {
            productKeys.put(product, encryptKey(product.getSku()));
        }
    }

    public static boolean isPurchased(Product product) {
        // Free products report owned without reading storage; others default to false when no flag
        // is stored.
        return product.isFree() || prefs.getBoolean(productKeys.get(product), false);
    }

    public static void setPrice(Product product, String price) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(product.getSku() + "_price", price);
        editor.apply();
    }

    public static void setPurchased(Product product, boolean purchased) {
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing ownership removes the key rather than storing false, which reads back the same
        // through isPurchased.
        if (purchased)
            editor.putBoolean(productKeys.get(product), purchased);
        else
            editor.remove(productKeys.get(product));
        editor.apply();
    }
}

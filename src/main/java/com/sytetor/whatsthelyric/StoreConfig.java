/*
 * Holds the store this build targets, which activities read to pick store-specific branches, and
 * an error logger that skips null.
 */
package com.sytetor.whatsthelyric;

import android.util.Log;

public class StoreConfig {
    public static final Store CURRENT_STORE = Store.GOOGLE;

    public static void logError(String error) {
        if (error != null) {
            Log.e("WhatLyric", error);
        }
    }

    public enum Store {
        GOOGLE,
        AMAZON
    }
}

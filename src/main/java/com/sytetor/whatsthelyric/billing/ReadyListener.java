/*
 * Receives whether billing setup finished successfully.
 */
package com.sytetor.whatsthelyric.billing;

public interface ReadyListener {
    void onReady(boolean success);
}

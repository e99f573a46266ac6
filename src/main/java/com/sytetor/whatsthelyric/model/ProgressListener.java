package com.sytetor.whatsthelyric.model;

/**
 * Notified when progress changes; receives the coin count.
 */
public interface ProgressListener {
	public void onProgressChanged(int coins);
}

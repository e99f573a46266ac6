package com.sytetor.whatsthelyric.model;

/**
 * Notified when progress changes; receives an int named clue.
 */
public interface ProgressListener {
	public void onProgressChanged(int clue);
}

package com.sytetor.whatsthelyric.ui;

/**
 * Provides an interface for an object that can accept progress updates
 */
public interface ProgressListener {
  /**
   * Receives the revealed letter's text together with its cell index.
   */
  void onProgress(String text, int index);
}

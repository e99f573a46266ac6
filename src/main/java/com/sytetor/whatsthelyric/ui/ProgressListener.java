package com.sytetor.whatsthelyric.ui;

/**
 * Provides an interface for an object that can accept progress updates
 */
public interface ProgressListener {
  /**
   * Receives a status text together with the maximum progress value.
   */
  void onProgress(String text, int max);
}

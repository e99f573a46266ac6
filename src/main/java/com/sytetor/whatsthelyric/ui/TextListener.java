package com.sytetor.whatsthelyric.ui;

/**
 * Provides an interface for an object that can accept a text update.
 */
public interface TextListener {
  /**
   * Called with the new text for each update.
   */
  void onText(String text);
}

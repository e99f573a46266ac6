package com.sytetor.whatsthelyric.ui;

/**
 * Provides an interface for an object that can accept the result of a
 * prompt.
 */
public interface ResultListener {
  /**
   * Receives the value the prompt produced.
   */
  void onResult(String value);
  /**
   * Called when the prompt is accepted, without a value.
   */
  void onAccept();
}

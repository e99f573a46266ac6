/*
 * Sets uniform auto-sizing once, at construction, from the size given in the layout.
 */
package com.sytetor.whatsthelyric.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that shrinks its text, from the size it is given down to 1 px, until the text fits
 * the view's bounds.
 */
public class AutoResizeTextView extends AppCompatTextView {

  public AutoResizeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The maximum is the starting text size in px, kept at 2 or more so it stays above the minimum
    // of 1. For example, 48 px text can shrink step by step down to 1 px.
    setAutoSizeTextTypeUniformWithConfiguration(1, Math.max(2, (int) getTextSize()), 1,
        TypedValue.COMPLEX_UNIT_PX);
  }
}

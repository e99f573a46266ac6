/*
 * Text cell that measures as a square, using the smaller of the offered width and height, with
 * click sounds turned off.
 */
package com.sytetor.whatsthelyric.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SquareTextView extends AppCompatTextView {

  public SquareTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setSoundEffectsEnabled(false);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    // For example, an offered 120 by 90 pixels gives a 90-pixel square.
    int result = Math.min(width, height);
    setMeasuredDimension(result, result);
  }
}

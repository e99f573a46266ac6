/*
 * After the normal measurement, keeps the measured width and overrides the height.
 */
package com.sytetor.whatsthelyric.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that is half as high as it is wide.
 */
public class HalfHeightImageButton extends ImageButton {

  public HalfHeightImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = getMeasuredWidth();
    // The height spec is ignored, and integer division rounds down: 101 px wide gives 50 px high.
    setMeasuredDimension(width, width / 2);
  }
}

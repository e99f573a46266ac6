/*
 * Shows a map marker that holds an id and map coordinates and draws one of two background
 * drawables. Markers built with labels inflate a layout holding a stars label and a count label
 * and become clickable and focusable. Each marker starts locked, when only setStarsRequired
 * changes text; unlock hides the stars label and shows the count label, after which setCount takes
 * effect.
 */
package com.sytetor.whatsthelyric.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.sytetor.whatsthelyric.R;

public class MapMarker extends FrameLayout {
  private int id = 0;
  private double mapX = 0;
  private double mapY = 0;
  private boolean hasLabels = false;
  private boolean highlighted = false;
  /**
   * Starts true and only unlock clears it; it decides which of setStarsRequired and setCount has
   * any effect.
   */
  private boolean locked = true;
  private AutoResizeTextView countLabel;
  private AutoResizeTextView starsLabel;
  /**
   * Set in both branches of initViews so getSize can report the background's intrinsic width.
   */
  Drawable markerDrawable;


  public MapMarker(Context context, String albumId, int id,
                   double mapX, double mapY, boolean hasLabels,
                   boolean highlighted) {
    super(context);

    this.id = id;
    this.mapX = mapX;
    this.mapY = mapY;
    this.hasLabels = hasLabels;
    this.highlighted = highlighted;

    initViews();
  }

  private void initViews() {
    if (hasLabels) {
      LayoutInflater layoutInflater =
          (LayoutInflater) getContext().getSystemService(
              Context.LAYOUT_INFLATER_SERVICE);

      setClickable(true);
      // The same resource is loaded as a drawable for sizing and set as the background.
      markerDrawable = getContext().getResources().getDrawable(
          2131231127);
      setBackgroundResource(2131231127);
      layoutInflater.inflate(2131492936, this);
      starsLabel = findViewById(R.id.starsLabel);
      countLabel = findViewById(R.id.countLabel);
      setClickable(true);
      setFocusable(true);
    }
    else {
      markerDrawable = getContext().getResources().getDrawable(
          2131231006);
      setBackgroundResource(2131231006);
    }
  }

  public boolean isLocked() {
    return locked;
  }

  public void setCount(int completed, int total) {
    // Ignored while locked or when the marker has no labels; setCount(3, 10) shows "3/10" on a
    // background picked by highlighted.
    if (!locked && (countLabel != null)) {
      countLabel.setText(String.format("%d/%d", completed, total));

      if (highlighted) {
        countLabel.setBackgroundResource(2131231102);
      }
      else {
        countLabel.setBackgroundResource(2131231117);
      }
    }
  }

  public void unlock() {
    locked = false;
    if ((countLabel != null) && (starsLabel != null)) {
      starsLabel.setVisibility(View.GONE);
      countLabel.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Returns the marker's own id field, not any view id assigned through setId.
   */
  @Override
  public int getId() {
    return id;
  }

  public double getMapX() {
    return mapX;
  }

  public double getMapY() {
    return mapY;
  }

  public int getSize() {
    return markerDrawable.getIntrinsicWidth();
  }

  public void setStarsRequired(int stars) {
    if (locked && (starsLabel != null)) {
      starsLabel.setText(String.valueOf(stars));
    }
  }
}

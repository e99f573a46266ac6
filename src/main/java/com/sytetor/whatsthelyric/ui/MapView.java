/*
 * Shows a map drawable, scaled to fill the screen, as the backdrop for MapMarker views. Each
 * marker is placed by fractions of the map's width and height. setMapBackground sets the map size
 * and the scale that addItem uses, so it must run before markers are added; until then both are
 * zero and markers get size 0.
 */
package com.sytetor.whatsthelyric.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MapView extends FrameLayout {

    private ImageView mapImage;
    /**
     * Zero until computeScale runs from setMapBackground.
     */
    private float scale = 0;
    private int mapWidth = 0;
    private int mapHeight = 0;
    private SparseArray<MapMarker> items = new SparseArray<>();

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initImageView();
    }

    private void initImageView()
    {
        mapImage = new ImageView(getContext());
        mapImage.setScaleType(ImageView.ScaleType.CENTER);
    }

    private void computeScale()
    {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // In portrait, the scale grows in steps of 0.001 until 1024 units reach the screen height
        // plus 39, then shrinks until 635 units fit the width. For 1080 by 1920, it rises from
        // 1.875 to about 1.913, then falls to about 1.70, because 635 times 1.913 is larger than
        // 1080.
        if(screenHeight > screenWidth)
        {
            scale = screenHeight / ((float)1024);

            while(1024 * scale < screenHeight + 39)
                scale += 0.001;
            while(635 * scale > screenWidth)
                scale -= 0.001;
        }
        else
        {
            scale = screenWidth / ((float)1024);

            while(1024 * scale < screenWidth + 39)
                scale += 0.001;
            while(550 * scale > screenHeight)
                scale -= 0.001;
        }
    }

    public void addItem(MapMarker item)
    {
        // A second marker with the same id replaces the first in the lookup, but its view is still
        // added.
        items.put(item.getId(), item);

        // Compute size and position
        int size = ((int)(item.getSize() * scale));
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER;

        // Move down and right by position
        int offsetX = (int)(mapWidth*item.getMapX()*scale) - (int)(mapWidth/2*scale) + (size/2);
        int offsetY = (int)(mapHeight*item.getMapY()*scale) - (int)(mapHeight/2*scale) + (size/2);
        params.setMargins(offsetX, offsetY, 0, 0);

        addView(item, params);
        requestFocus();
    }

    public void clearMap()
    {
            // This also detaches mapImage, so setMapBackground can add it again.
            removeAllViews();

            if(mapImage != null)
                mapImage.setImageDrawable(null);

            items.clear();
    }

    /**
     * markerId is the key used in addItem, not a position. An unknown id gets null from get.
     */
    public float getItemX(int markerId)
    {
        int size = ((int)(items.get(markerId).getSize() * scale));
        // Returns the marker's centre; the value is only meaningful after layout has set getLeft.
        return items.get(markerId).getLeft() - getLeft() + (size / 2);
    }

    public float getItemY(int markerId)
    {
        int size = ((int)(items.get(markerId).getSize() * scale));
        return items.get(markerId).getTop() - getTop() + (size / 2);
    }

    public void clearBackground()
    {
        mapImage.setImageDrawable(null);
    }

    public void setMapBackground(Drawable d)
    {
        mapImage.setImageDrawable(d);
        mapWidth = d.getIntrinsicWidth();
        mapHeight = d.getIntrinsicHeight();
        // mapImage must not already have a parent here, so clearMap must run between two calls.
        addView(mapImage);
        computeScale();
        mapImage.setScaleX(scale);
        mapImage.setScaleY(scale);
    }
}

package com.sytetor.whatsthelyric.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides methods to load a bitmap at a reduced size to lower memory
 * requirements.
 */
public class BitmapLoader {
  /**
   * Picks the smaller of the rounded height and width ratios, so the decoded image stays about as
   * large as the request on both sides. Example: a 4000x3000 image for a 1000x1000 request gives
   * ratios 3 and 4, so the result is 3. Returns 1 when the image already fits.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options,
                                          int width, int height) {
    // Raw height and width of image
    final int imageHeight = options.outHeight;
    final int imageWidth = options.outWidth;
    int inSampleSize = 1;

    if (imageHeight > height || imageWidth > width) {
      // Calculate ratios of height and width to requested height and width
      final int heightRatio = Math.round((float) imageHeight / (float) height);
      final int widthRatio = Math.round((float) imageWidth / (float) width);

      // Choose the smallest ratio as inSampleSize value
      inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    }

    return inSampleSize;
  }


  public static Bitmap decodeFile(Resources res, String path,
                                  int width, int height) throws IOException {
    // First decode with inJustDecodeBounds=true to check dimensions
    InputStream inputStream = new FileInputStream(path);
    BufferedInputStream stream = new BufferedInputStream(inputStream);
    Bitmap bitmap;

    // The bounds pass reads the stream; marking with no practical limit lets reset() rewind it for
    // the full decode.
    stream.mark(Integer.MAX_VALUE);

    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(stream, null, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, width, height);
    stream.reset();

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    bitmap = BitmapFactory.decodeStream(stream, null, options);
    inputStream.close();

    return bitmap;
  }

  public static Bitmap decodeAsset(Resources res, String name,
                                  int width, int height) throws IOException {
    // First decode with inJustDecodeBounds=true to check dimensions
    InputStream assetStream = res.getAssets().open(name);
    Bitmap bitmap;

    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(assetStream, null, options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, width, height);
    // The bounds pass consumed the stream, so the full decode relies on reset() going back to its
    // start.
    assetStream.reset();

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false;
    bitmap = BitmapFactory.decodeStream(assetStream, null, options);
    assetStream.close();

    return bitmap;
  }
}

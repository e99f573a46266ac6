package com.sytetor.whatsthelyric.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Provides the ability to identify the device type running the application.
 */
public class DeviceType {
  /**
   * Determines if the app is currently running on an Android TV.
   *
   * @param context Context of the current activity.
   * @return True if running on an Android TV, false otherwise.
   */
  @SuppressLint("InlinedApi")
  public static boolean isTelevision(Context context) {
    // From ICE_CREAM_SANDWICH on, the UI mode configuration decides.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return (context.getResources().getConfiguration().uiMode
          & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // Earlier releases fall back to the "com.google.android.tv" system feature.
    return context.getPackageManager().hasSystemFeature("com.google.android.tv");
  }
}

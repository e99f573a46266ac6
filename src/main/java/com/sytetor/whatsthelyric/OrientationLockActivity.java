/*
 * Base activity that makes the volume keys control the music stream and fixes the screen
 * orientation. Most devices are held in portrait, and rotation follows the sensor when isTablet
 * returns true.
 */
package com.sytetor.whatsthelyric;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.sytetor.whatsthelyric.device.DeviceType;

@SuppressLint("Registered")
public class OrientationLockActivity extends FragmentActivity {

    @SuppressLint("InlinedApi")
    protected boolean isTablet()
    {
        // This returns true only when DeviceType.isTelevision does, so only those devices get
        // sensor rotation.
        if(DeviceType.isTelevision(this))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if(isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }
    }
}

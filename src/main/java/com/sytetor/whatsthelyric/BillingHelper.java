/*
 * Turns accelerometer readings into shake events. resume registers this listener at game rate and
 * pause unregisters it, so the owner should call them in pairs from its own lifecycle. Each
 * reading is converted to a total acceleration in g, compared with the threshold, and throttled on
 * the elapsed-realtime clock. The action can be set or replaced at any time; while it is null,
 * shakes still start the one-second wait but run nothing.
 */
package com.sytetor.whatsthelyric;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Shake detector: while resumed it watches the accelerometer, and each shake runs the shake
 * action, at most once a second.
 */
public class BillingHelper implements SensorEventListener
{
	/** Acceleration, in multiples of gravity, that counts as a shake. */
	private static final float SHAKE_THRESHOLD = 2.5f;
	/**
	 * Minimum time, in milliseconds, between two shake actions.
	 */
	private static final long SHAKE_INTERVAL = 1000;

	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private Runnable shakeAction;
	/**
	 * Starts at 0 so the first reading over the threshold always fires.
	 */
	private long nextShakeTime = 0;

	/**
	 * @throws UnsupportedOperationException when the device has no accelerometer.
	 */
	public BillingHelper(Context context)
	{
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Reached both when there is no sensor service and when the device has no accelerometer.
		if (accelerometer == null)
			throw new UnsupportedOperationException("No accelerometer");
	}

	public void setShakeAction(Runnable action)
	{
		shakeAction = action;
	}

	public void pause()
	{
		sensorManager.unregisterListener(this);
	}

	public void resume()
	{
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Dividing by gravity gives the magnitude in g. At rest it is about 1; a reading of 30
		// m/s² on x alone gives about 3.06, which is over 2.5.
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.elapsedRealtime();
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && now >= nextShakeTime)
		{
			// The next allowed time is set before the action runs, so readings during the
			// following second are ignored.
			nextShakeTime = now + SHAKE_INTERVAL;
			if (shakeAction != null)
				shakeAction.run();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}

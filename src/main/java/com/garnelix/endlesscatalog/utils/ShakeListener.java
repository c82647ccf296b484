package com.garnelix.endlesscatalog.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the device: SHAKE_COUNT accelerometer peaks above SHAKE_THRESHOLD (in g) with
 * no more than SHAKE_GAP_MS between them. Listens only between resume and pause.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	private static final float SHAKE_THRESHOLD = 2.0f;
	private static final int SHAKE_COUNT = 3;
	private static final long SHAKE_GAP_MS = 500;
	/**
	 * Readings this close to the last peak belong to the same peak.
	 */
	private static final long PEAK_MS = 100;

	private final SensorManager sensorManager;
	private OnShakeListener listener;
	private long lastPeakTime;
	private int peakCount;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	public void resume() {
		// Without an accelerometer the sensor is null, and registerListener refuses it.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD) {
			return;
		}
		long now = event.timestamp / 1000000;
		if (now - lastPeakTime < PEAK_MS) {
			return;
		}
		peakCount = now - lastPeakTime > SHAKE_GAP_MS ? 1 : peakCount + 1;
		lastPeakTime = now;
		if (peakCount >= SHAKE_COUNT) {
			peakCount = 0;
			if (listener != null) {
				listener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

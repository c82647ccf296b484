package com.garnelix.endlesscatalog.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the latest location fix from the enabled providers and hands each fix to its listeners.
 * Updates run between start and stop.
 */
public class CurrentLocationManager implements LocationListener {

	public interface CurrentLocationListener {
		void onLocationChanged(Location location);

		void onNoLocationProvider();
	}

	private static final long MIN_TIME_MS = 30000;
	private static final float MIN_DISTANCE_M = 100;

	private final LocationManager locationManager;
	private final CopyOnWriteArrayList<CurrentLocationListener> listeners = new CopyOnWriteArrayList<CurrentLocationListener>();
	private Location latestLocation;

	public CurrentLocationManager(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void addCurrentLocationListener(CurrentLocationListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeCurrentLocationListener(CurrentLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Null until the first fix arrives.
	 */
	public Location getLatestLocation() {
		return latestLocation;
	}

	/**
	 * Asks every enabled provider (the passive one aside) for updates. With none enabled each
	 * listener gets onNoLocationProvider.
	 */
	public void start() {
		boolean requested = false;
		for (String provider : locationManager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
				requested = true;
			}
		}
		if (!requested) {
			for (CurrentLocationListener listener : listeners) {
				listener.onNoLocationProvider();
			}
		}
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		latestLocation = location;
		for (CurrentLocationListener listener : listeners) {
			listener.onLocationChanged(location);
		}
	}
}

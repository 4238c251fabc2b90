/*
 * Lets one object serve as location, GPS status, sensor and ObServer status listener at once.
 * Provider status, provider on and off, and sensor accuracy changes are ignored. A subclass still
 * has to supply the fix, GPS status, sensor reading and ObServer status callbacks.
 */
package de.zallalin.tracking.util;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.os.Bundle;

import de.zallalin.tracking.util.ObServer.ObServerStatusListener;

/**
 * One listener for GPS fixes, GPS status, sensor events and the ObServer status; the callbacks
 * the Controller does not need are empty here.
 */
public abstract class Adaptor implements LocationListener, GpsStatus.Listener,
		SensorEventListener, ObServerStatusListener {

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}

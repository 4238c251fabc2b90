/*
 * Robolectric shadow, a stand-in for Android's own GPS status: Robolectric refuses the GpsStatus
 * APIs at any target, while Android lets an app that targets R (30) or lower use them. For such
 * an app this shadow keeps the GpsStatus listeners, tells them of each simulated GnssStatus and
 * answers getGpsStatus from the last one.
 */
package de.zallalin.tracking.shadows;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Holds the GpsStatus listeners of an app that targets R or lower; each simulated GnssStatus is
 * stored and reported to a copy of that list as a satellite-status event.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();
	private GnssStatus gnssStatus = new GnssStatus.Builder().build();

	private static boolean gpsStatusAllowed() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R;
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (!gpsStatusAllowed())
			return super.addGpsStatusListener(listener);
		synchronized (gpsStatusListeners) {
			if (!gpsStatusListeners.contains(listener))
				gpsStatusListeners.add(listener);
		}
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (!gpsStatusAllowed())
			super.removeGpsStatusListener(listener);
		synchronized (gpsStatusListeners) {
			gpsStatusListeners.remove(listener);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// The argument is ignored and a new status with a first-fix time of 0 is built, whereas
		// Android fills a non-null status that it is given.
		return GpsStatus.create(gnssStatus, 0);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		synchronized (gpsStatusListeners) {
			return new ArrayList<GpsStatus.Listener>(gpsStatusListeners);
		}
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		gnssStatus = status;
		super.simulateGnssStatus(status);
		for (GpsStatus.Listener listener : getGpsStatusListeners())
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}

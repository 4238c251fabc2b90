/*
 * Runs a background service that feeds GPS fixes, satellite status and barometric height into a
 * tracking log. In onCreate a single anonymous Adaptor is registered as listener for location, GPS
 * status, the pressure sensor and ObServer status, and onDestroy unregisters it from each. Every
 * fix goes to the ObServer, and to the Tracking log while one exists. The status callback creates
 * that log from the ObServer's locations or destroys it. Bound clients start and stop the logger
 * and register IStatusListener callbacks through the IController binder.
 */
package de.zallalin.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import de.zallalin.tracking.util.Adaptor;
import de.zallalin.tracking.util.BarometerUtil;
import de.zallalin.tracking.util.ObServer;
import de.zallalin.tracking.util.ObServer.ObServerStatusListener;
import de.zallalin.tracking.util.Tracking;

import junit.framework.Assert;

public class Controller extends Service {
	/**
	 * Guards height and logInstance and serialises start and stop, since sensor, location and
	 * status callbacks and binder calls can arrive on different threads.
	 */
	private Object lock = new Object();
	private Tracking logInstance;
	private ObServer obServer;
	/**
	 * Latest barometric height rounded to a whole number, or null until the first pressure
	 * reading; fixes taken before that are stored with Long.MIN_VALUE.
	 */
	private Long height;
	private LocationManager lm;
	private NotificationManager nm;
	private SensorManager sm;
	private Sensor sensor;
	private Adaptor adaptor = new Adaptor() {
		@Override
		public void onLocationChanged(Location pLocation) {
			synchronized (lock) {
				de.zallalin.tracking.util.Location location = new de.zallalin.tracking.util.Location(
						pLocation, (height != null ? height : Long.MIN_VALUE));
				// The log exists only between a true and a false status, so fixes outside that
				// window reach the ObServer but are not logged.
				if (logInstance != null)
					logInstance.addBRecord(location);
				if (obServer != null)
					obServer.add(location);
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			synchronized (lock) {
				// For a pressure sensor, values[0] is the air pressure in hPa; the height derived
				// from it is rounded to the nearest whole number.
				height = (long) Math.round(BarometerUtil
						.calcHeight(event.values[0]));
			}
		}

		@Override
		public void onGpsStatusChanged(int event) {
			synchronized (lock) {
				// Only satellite status events add a record; passing null makes getGpsStatus
				// allocate a new GpsStatus on each call.
				if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
						&& logInstance != null)
					logInstance.addFRecord(System.currentTimeMillis(), lm
							.getGpsStatus(null).getSatellites().iterator());
			}
		}

		@Override
		public void onStatusChanged(boolean status) {
			synchronized (lock) {
				// A repeated true keeps the existing log, so the log is created once per start.
				// False destroys the log and drops it, so the next start opens a new one.
				if (status) {
					if (logInstance == null)
						logInstance = new Tracking(getApplicationContext(),
								obServer.getLocations());
				} else if (logInstance != null) {
					logInstance.destroy();
					logInstance = null;
				}
			}
		}
	};
	


	/**
	 * Adapts a remote IStatusListener to ObServer's listener interface, so status changes reach a
	 * client in another process across the binder.
	 */
	class MyStatusListener implements ObServerStatusListener {
		private IStatusListener listener;

		MyStatusListener(IStatusListener listener) {
			this.listener = listener;
		}

		@Override
		public void onStatusChanged(boolean status) {
			// A RemoteException, such as one from a client whose process has died, is logged and
			// not rethrown into the ObServer.
			try {
				listener.onStatusChanged(status);
			} catch (RemoteException ex) {
				Log.e("MyStatusListener", ex.getMessage() + ":"
						+ ex.getClass().getName());
			}
		}

		/**
		 * Compares the binder of the wrapped remote listener, so removeListener can match the entry
		 * with a fresh wrapper around a fresh proxy of the same IStatusListener.
		 */
		@Override
		public boolean equals(Object obj) {
			return (obj instanceof MyStatusListener ? ((MyStatusListener) obj).listener.asBinder()
					.equals(this.listener.asBinder()) : false);
		}
	}

	@Override
	public void onCreate() {
		// The preference holds seconds as a string, default "1", and times 1000 gives the minimum
		// update time in milliseconds, e.g. "5" gives 5000 ms. A non-numeric value throws
		// NumberFormatException. A minimum distance of 0 means updates are not filtered by
		// distance.
		int interval = Integer.parseInt(getSharedPreferences(
				getString(R.string.app_name), MODE_MULTI_PROCESS).getString(
				"gps_call_frequency", "1"));
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval * 1000,
				0, adaptor);
		lm.addGpsStatusListener(adaptor);
		/* init observer */
		obServer = new ObServer();
		// Registering the Adaptor here lets start and stop status changes create or destroy the
		// log.
		obServer.addListener(adaptor);

		/* init barometer */
		try {
			sm = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
			sm.registerListener(adaptor, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception ex) {
			// Any failure while registering the barometer aborts service creation, and only the
			// exception message is carried over.
			throw new RuntimeException(ex.getMessage());
		}
	
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		CharSequence text = getText(R.string.service_started);
		Notification.Builder builder = new Notification.Builder(
				getApplicationContext()).setContentText(text)
				.setSmallIcon(R.drawable.ic_launcher).setOngoing(true);

		Intent notificationIntent = new Intent(this, SettingsActivity.class);
		// Tapping the ongoing notification opens SettingsActivity; FLAG_UPDATE_CURRENT reuses a
		// matching pending intent and updates it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.getNotification();
		// The string resource id also serves as the notification id, so onDestroy can cancel this
		// same notification.
		nm.notify(R.string.service_started, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new stub that delegates to this service; getStatus reads ObServer's
		// started flag without taking the lock.
		return new IController.Stub() {

			@Override
			public void startLogger() throws RemoteException {
				Controller.this.startLogger();
			}

			@Override
			public void stopLogger() throws RemoteException {
				Controller.this.stopLogger();
			}

			@Override
			public boolean getStatus() throws RemoteException {
				return obServer.isStarted();
			}

			@Override
			public void addListener(IStatusListener listener)
					throws RemoteException {
				Controller.this.addListener(listener);
			}

			@Override
			public void removeListener(IStatusListener listener)
					throws RemoteException {
				Controller.this.removeListener(listener);
			}
		};
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The status is set to off before the Adaptor is removed from the ObServer and from the
		// system managers.
		stopLogger();
		nm.cancel(R.string.service_started);
		obServer.removeListener(adaptor);
		lm.removeGpsStatusListener(adaptor);
		lm.removeUpdates(adaptor);
		sm.unregisterListener(adaptor);
	}

	public void addListener(IStatusListener listener) {
		// Called before onCreate, the assertion throws an AssertionFailedError.
		Assert.assertNotNull("ObServer is null", obServer);
		obServer.addListener(new MyStatusListener(listener));
	}

	public void removeListener(IStatusListener listener) {
		Assert.assertNotNull("ObServer is null", obServer);
		obServer.removeListener(new MyStatusListener(listener));
	}

	public void startLogger() {
		synchronized (lock) {
			if (obServer != null)
				obServer.setStarted(true);
		}
	}

	public void stopLogger() {
		synchronized (lock) {
			if (obServer != null)
				obServer.setStarted(false);
		}
	}
}

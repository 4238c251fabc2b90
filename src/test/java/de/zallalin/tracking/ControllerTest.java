/*
 * Drives the tracking service as a user does, through switches on the real settings screen. It
 * feeds the service simulated GPS fixes, GNSS status and pressure readings through Robolectric's
 * shadow location and sensor managers, and idles the main looper after each one so the service has
 * handled it before any check. The checks cover the service lifecycle and its notification, the
 * logger switch following the service's status over the binder, automatic start and stop, and the
 * exact IGC records written to external storage.
 */
package de.zallalin.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import de.zallalin.tracking.shadows.ShadowServiceHost;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The service, the logger switch, the automatic start and stop, the IGC log. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
	/**
	 * One intent names the service by the IController interface name; it starts the service, binds
	 * it and looks the running instance up in ShadowServiceHost.
	 */
	static final Intent SERVICE = new Intent(IController.class.getName());

	Context app = RuntimeEnvironment.getApplication();
	LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
	PreferenceFragment settings;
	/** The fix at 70 s arrives now: ObServer's start and stop rules also read the clock. */
	long t0 = System.currentTimeMillis() - 70000;

	@Before
	public void openSettings() {
		// The sensor is registered before each test opens its settings screen, so it is already
		// present when the service is started.
		shadowOf(sm).addSensor(pressure);
		settings = Screen.fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
	}

	boolean checked(String key) {
		return ((SwitchPreference) settings.findPreference(key)).isChecked();
	}

	Controller controller() {
		return (Controller) ShadowServiceHost.getService(SERVICE);
	}

	/** A fix t seconds after t0, as a GPS receiver reports it. */
	void fix(int t, double latitude, double longitude, double altitude, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// Wall time is t seconds after t0 and elapsed time is t seconds since boot; for t = 10
		// that gives t0 + 10000 ms and 10 000 000 000 ns.
		l.setTime(t0 + t * 1000L);
		l.setElapsedRealtimeNanos(t * 1000000000L);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAltitude(altitude);
		l.setAccuracy(8);
		l.setSpeed(speed);
		Bundle extras = new Bundle();
		// The 8 m accuracy and the seven satellites end up in the last two fields of each B
		// record, as 008 and 07.
		extras.putInt("satellites", 7);
		l.setExtras(extras);
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	void pressure(float hPa) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure)
				.setValues(new float[] { hPa }).setTimestamp(1).build());
	}

	File[] logs(String folder) {
		File[] files = Environment.getExternalStoragePublicDirectory(folder).listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void serviceSwitchStartsTheControllerWithNotificationAndStopsIt() {
		// Entry 1 of the GPS call frequency list must lead to the 5000 ms interval checked in the
		// GPS request below.
		Screen.choose(settings, "gps_call_frequency", 1);
		Screen.tap(settings, "tracking_service");

		assertNotNull(controller());
		assertTrue(checked("tracking_service"));
		assertEquals(5000, shadowOf(lm).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(R.string.service_started);
		assertEquals(app.getString(R.string.service_started),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Turning the service off must remove the notification and every location, GPS status and
		// sensor listener the service registered.
		Screen.tap(settings, "tracking_service");
		assertNull(controller());
		assertNull(shadowOf(nm).getNotification(R.string.service_started));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertTrue(shadowOf(lm).getGpsStatusListeners().isEmpty());
		assertTrue(shadowOf(sm).getListeners().isEmpty());

		// The screen stays unbound, so a service started elsewhere does not drive its switch.
		app.startService(SERVICE);
		controller().startLogger();
		ShadowLooper.idleMainLooper();
		assertFalse(checked("tracking_starter"));
	}

	@Test
	public void loggerSwitchReachesTheControllerAndFollowsItsStatus() throws Exception {
		Screen.tap(settings, "tracking_service");
		Screen.tap(settings, "tracking_starter");
		assertEquals(1, logs("IGC").length);

		controller().stopLogger();
		ShadowLooper.idleMainLooper();
		assertFalse(checked("tracking_starter"));

		controller().startLogger();
		PreferenceFragment again = Screen.fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
		assertTrue(((SwitchPreference) again.findPreference("tracking_starter")).isChecked());

		// Another process's client removes its listener through a fresh proxy, as each call brings.
		final boolean[] heard = { false };
		IStatusListener remote = new IStatusListener.Stub() {
			@Override
			public void onStatusChanged(boolean status) {
				heard[0] = true;
			}
		};
		IController bound = IController.Stub.asInterface(controller().onBind(SERVICE));
		// Builds the generated IStatusListener proxy by reflection. Each newInstance wraps the
		// same binder in a new object, as separate remote calls would, so removal has to recognise
		// the listener by its binder rather than by the object.
		Constructor<?> proxy = Class.forName(IStatusListener.class.getName() + "$Stub$Proxy").getDeclaredConstructor(IBinder.class);
		proxy.setAccessible(true);
		bound.addListener((IStatusListener) proxy.newInstance(remote));
		bound.removeListener((IStatusListener) proxy.newInstance(remote));
		bound.stopLogger();
		assertFalse(heard[0]);
	}

	@Test
	public void movementStartsTheLogAndRestStopsIt() {
		Screen.tap(settings, "tracking_service");
		// Eight fixes over 70 s at 5 m/s, which is 18 km/h, each one 0.001 degree further east;
		// the last one, at t = 70, carries about the current time.
		for (int t = 0; t <= 70; t += 10)
			fix(t, 47.5, 11.0 + t / 10000.0, 900, 5);
		assertTrue(checked("tracking_starter"));
		assertEquals(1, logs("IGC").length);

		// From t = 80 the fixes stay at one place with speed 0. Up to t = 130 the log keeps going,
		// and the fix at t = 140, 60 s after the first resting fix, ends it.
		for (int t = 80; t <= 130; t += 10)
			fix(t, 47.5, 11.01, 900, 0);
		assertTrue(checked("tracking_starter"));
		fix(140, 47.5, 11.01, 900, 0);
		assertFalse(checked("tracking_starter"));
		assertEquals(2, logs("IGC").length); // the .igc and its .kml
	}

	@Test
	public void logHoldsHeaderFixesSatellitesAndSignature() throws Exception {
		Screen.type(settings, "default_folder", "Flights");
		Screen.type(settings, "pilot", "Anna B");
		Screen.type(settings, "pilot2", "Ben C");
		Screen.type(settings, "glider_type", "Mentor 6");
		Screen.type(settings, "glider_id", "D-1234");
		Screen.tap(settings, "tracking_service");
		Screen.tap(settings, "tracking_starter");
		fix(1, 47.5, 11.25, 1234, 0);
		// Two GPS satellites, numbers 5 and 12, both marked as used in the fix; they appear in the
		// F record as 0512.
		shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 40, 90, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 25, 10, 180, true, true, true, false, 0, false, 0)
				.build());
		Screen.tap(settings, "tracking_starter");

		File[] files = logs("Flights");
		assertEquals(2, files.length);
		File igc = files[0].getName().endsWith(".igc") ? files[0] : files[1];
		assertTrue(igc.getName(), igc.getName().matches("\\d{4}-\\d\\d-\\d\\d-XXX-ABC-01\\.igc"));
		assertTrue(new File(igc.getPath().replace(".igc", ".kml")).exists());
		List<String> lines = Files.readAllLines(igc.toPath());
		assertTrue(lines.get(0).startsWith("AXXX Tracking 1.0"));
		assertTrue(lines.contains("HFPLTPILOTINCHARGE: Anna B"));
		assertTrue(lines.contains("HFCM2CREW2:Ben C"));
		assertTrue(lines.contains("HFGTYGLIDERTYPE:Mentor 6"));
		assertTrue(lines.contains("HFGIDGLIDERID:D-1234"));
		java.text.SimpleDateFormat hms = new java.text.SimpleDateFormat("HHmmss");
		hms.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// The fix is at t0 + 1 s. 47.5 degrees is 47 degrees 30.000 minutes, written 4730000N, and
		// 11.25 degrees is 011 degrees 15.000 minutes, written 01115000E. Then come A, a pressure
		// altitude of 00000 because no reading came, GPS altitude 01234, accuracy 008 and 07
		// satellites.
		assertEquals("B" + hms.format(t0 + 1000) + "4730000N01115000EA000000123400807", lines.get(lines.size() - 3));
		assertTrue(lines.get(lines.size() - 2).matches("F\\d{6}0512"));
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		// The expected G record is the MD5 of every line before it, fed without line ends and
		// written as lowercase hex without padding, because BigInteger drops leading zeros.
		for (String line : lines.subList(0, lines.size() - 1))
			md5.update(line.getBytes());
		assertEquals("G" + new java.math.BigInteger(1, md5.digest()).toString(16), lines.get(lines.size() - 1));
	}

	@Test
	public void pressureGivesTheBarometricHeightOfTheNextFixes() throws Exception {
		Screen.tap(settings, "tracking_service");
		Screen.tap(settings, "tracking_starter");
		fix(1, 47.5, 11.25, 1234, 0);
		pressure(898.75f);
		fix(2, 47.5, 11.25, 1234, 0);
		fix(3, 47.5, 11.25, 1234, 0);

		List<String> lines = Files.readAllLines(logs("IGC")[0].toPath());
		List<String> b = lines.subList(lines.size() - 3, lines.size());
		// Characters 25 to 29 hold the pressure altitude, after 1 for B, 6 for the time, 8 for
		// latitude, 9 for longitude and 1 for A. The fix before the reading has 00000, and both
		// fixes after it keep 01000 from that one reading.
		assertEquals("00000", b.get(0).substring(25, 30));
		assertEquals("01000", b.get(1).substring(25, 30));
		assertEquals("01000", b.get(2).substring(25, 30));
	}
}

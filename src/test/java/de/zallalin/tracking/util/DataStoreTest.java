/*
 * Feeds a fresh DataStore one fix at a time, timed in seconds from now. After each fix it asks
 * whether logging should start or stop at that fix's time.
 */
package de.zallalin.tracking.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The automatic start and stop rules over the last minute of fixes. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
	final long now = System.currentTimeMillis();
	final DataStore store = new DataStore();

	/** Adds a fix s seconds from now and answers whether the store then starts (or stops). */
	boolean start(int s, long height, float speed) {
		store.add(new Location(fix(s, speed), height));
		return store.check4Start(now + s * 1000L);
	}

	boolean stop(int s, long height, float speed) {
		store.add(new Location(fix(s, speed), height));
		return store.check4Stop(now + s * 1000L);
	}

	android.location.Location fix(int s, float speed) {
		android.location.Location l = new android.location.Location("gps");
		l.setTime(now + s * 1000L);
		l.setSpeed(speed);
		return l;
	}

	@Test
	public void movingFasterThan10KmhForOverAMinuteStarts() {
		// 3 m/s is 10.8 km/h. The fixes up to 60 s never start logging; the fix at 61 s does.
		for (int s = 0; s <= 60; s += 10)
			assertFalse(start(s, 500, 3));
		assertTrue(start(61, 500, 3));
	}

	@Test
	public void movingSlowerThan10KmhNeverStarts() {
		for (int s = 0; s <= 120; s += 10)
			assertFalse(start(s, 500, 2.7f));
	}

	@Test
	public void heightSpreadOver30mInTheLastMinuteStarts() {
		assertFalse(start(0, 500, 0));
		assertFalse(start(10, 530, 0));
		// A spread of 30 m still does not start logging; 531 against 500 is 31 m, which does.
		assertTrue(start(20, 531, 0));
	}

	@Test
	public void fixesOlderThanAMinuteLeaveTheSpread() {
		assertFalse(start(0, 0, 0));
		// At 70 s the fix at 0 s is outside the last minute, so only 20 is in range. At 71 s the
		// spread is 45 minus 20, which is 25. At 72 s it is 51 minus 20, which is 31, and logging
		// starts.
		assertFalse(start(70, 20, 0));
		assertFalse(start(71, 45, 0));
		assertTrue(start(72, 51, 0));
	}

	@Test
	public void restOverAMinuteWithSpreadUnder10mStops() {
		assertFalse(stop(30, 500, 0));
		assertFalse(stop(60, 509, 0));
		assertTrue(stop(61, 509, 0));
	}

	@Test
	public void spreadOf10mOrMovementKeepsLogging() {
		assertFalse(stop(30, 500, 0));
		assertFalse(stop(61, 510, 0));
		assertFalse(stop(90, 510, 5));
		assertFalse(stop(140, 510, 5));
	}
}

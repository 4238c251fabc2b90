/*
 * Writes fixes through Tracking into real .igc and .kml files and reads them back with IGCData. It
 * checks the exact B record layout, the hemisphere letters and negative heights, the KML output,
 * and the failures on a bad record or a missing file.
 */
package de.zallalin.tracking.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Environment;

import de.zallalin.tracking.util.IGCData.IGCDataException;
import de.zallalin.tracking.util.IGCData.Position;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What Tracking writes and IGCData reads back: B record fields and signs, errors, KML. */
@RunWith(RobolectricTestRunner.class)
public class IGCDataTest {

	public static Location fix(long time, double latitude, double longitude, double altitude, long baro) {
		android.location.Location l = new android.location.Location("gps");
		l.setTime(time);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAltitude(altitude);
		// An accuracy of 12.4 m is written as 012.
		l.setAccuracy(12.4f);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 11);
		l.setExtras(extras);
		return new Location(l, baro);
	}

	/** Logs the fixes as Tracking does and answers the .igc file, the first in its folder. */
	public static File write(String folder, Location... fixes) {
		// destroy writes the files. The .igc is picked by its name because listFiles has no fixed
		// order.
		new Tracking(RuntimeEnvironment.getApplication(), fixes).destroy();
		File[] files = Environment.getExternalStoragePublicDirectory(folder).listFiles();
		return files[0].getName().endsWith(".igc") ? files[0] : files[1];
	}

	@Test
	public void southWestAndNegativeHeightsKeepTheirSigns() throws Exception {
		// The start of the current UTC day, so the fixes are stamped 01:02:03 and 01:02:04.
		long midnight = System.currentTimeMillis() / 86400000 * 86400000;
		File igc = write("", fix(midnight + 3723000, -33.5, -70.25, -12.7, -3),
				fix(midnight + 3724000, 0.0001, 179.9, 250, Long.MIN_VALUE));

		List<String> lines = Files.readAllLines(igc.toPath());
		// -33.5 is 33 degrees 30.000 minutes south, written 3330000S, and -70.25 is written
		// 07015000W. A pressure height of -3 becomes -0003 and a GPS height of -12.7 becomes
		// -0012, followed by accuracy 012 and 11 satellites.
		assertEquals("B0102033330000S07015000WA-0003-001201211", lines.get(lines.size() - 3));
		// 0.0001 degree is 0.006 minute, written 0000006N. Long.MIN_VALUE as the pressure height
		// gives 00000.
		assertEquals("B0102040000006N17954000EA0000000250012", lines.get(lines.size() - 2).substring(0, 38));

		Position[] path = new IGCData(igc).getPath();
		assertEquals(2, path.length);
		assertEquals(midnight + 3723000, path[0].getTime());
		assertEquals(-33.5f, path[0].getLatitude(), 1e-5);
		assertEquals(-70.25f, path[0].getLongitude(), 1e-5);
		// H1 is the pressure height and H2 the GPS height, both read back with their signs.
		assertEquals(-3, path[0].getH1());
		assertEquals(-12, path[0].getH2());
		assertEquals(0, path[1].getH1());
		assertEquals(179.9f, path[1].getLongitude(), 1e-5);
	}

	@Test
	public void kmlHoldsHeaderTrackAndEnds() throws Exception {
		File igc = write("", fix(1000, 47.5, 11.25, 900, 880), fix(2000, 47.6, 11.5, 950, 930));
		StringWriter kml = new StringWriter();
		// With true, the coordinates carry the pressure heights 880 and 930, while the .kml that
		// Tracking wrote carries the GPS height 950.
		new IGCData(igc).getKML(new PrintWriter(kml), true);

		String text = kml.toString();
		assertTrue(text, text.contains("Pilots:  n/a, n/a<br>Glider: n/a, n/a"));
		assertTrue(text.contains("<name>" + igc.getName() + "</name>"));
		assertTrue(text.contains("          11.25,47.5,880\n          11.5,47.6,930\n"));
		assertTrue(text.contains("<coordinates>          11.5,47.6,930</coordinates>"));
		File converted = new File(igc.getPath().replace(".igc", ".kml"));
		assertTrue(new String(Files.readAllBytes(converted.toPath())).contains("11.5,47.6,950"));
	}

	@Test
	public void unreadableRecordsAndFilesFail() throws Exception {
		File bad = File.createTempFile("bad", ".igc");
		// X stands where N or S belongs. This file and one that does not exist must both end in
		// IGCDataException.
		Files.write(bad.toPath(), "HFDTE150626\nB1200004730000X01115000EA0000000900\n".getBytes());
		for (File f : new File[] { bad, new File(bad.getPath() + ".missing") })
			try {
				new IGCData(f);
				fail(f.getName());
			} catch (IGCDataException expected) {
			}
	}
}

/*
 * Walks from the settings screen through the file list to the map screen with Robolectric, as a
 * user would. It checks each way a track is shown: an OpenStreetMap view, a Google map view, or
 * handing the KML to Earth with the store page as the fallback. Tracks are written with
 * IGCDataTest.write, and the drawn points are read from each overlay's private field.
 */
package de.zallalin.tracking;

import static de.zallalin.tracking.util.IGCDataTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import de.zallalin.tracking.util.IGCDataTest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The track list and the three ways to show a track. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	PreferenceFragment settings = Screen.fragment(settingsActivity);

	FileManager openFiles() {
		Screen.tap(settings, "show_igc_files");
		// The file list is built from the very intent the settings screen started, so it gets the
		// same extras a real launch would.
		return Robolectric.buildActivity(FileManager.class, shadowOf(settingsActivity).getNextStartedActivity())
				.setup().get();
	}

	/** Shows the track file through the settings screen and the file list. */
	MapActivity show(File track) {
		FileManager files = openFiles();
		PreferenceFragment list = Screen.fragment(files);
		PreferenceScreen screen = list.getPreferenceScreen();
		// Taps the row whose title equals the file's name, then builds the map screen from the
		// intent the file list started.
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			if (screen.getPreference(i).getTitle().equals(track.getName()))
				Screen.tap(list, screen.getPreference(i));
		return Robolectric.buildActivity(MapActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
	}

	File track() {
		// Three fixes one second apart heading north-east, with GPS heights 900, 950 and 990 and
		// pressure heights 880, 930 and 970; the middle fix is 47.6, 11.5.
		return IGCDataTest.write("IGC", fix(1000, 47.5, 11.25, 900, 880), fix(2000, 47.6, 11.5, 950, 930),
				fix(3000, 47.7, 11.75, 990, 970));
	}

	static List<?> points(Object pathOverlay) throws Exception {
		// Both PathOverlay classes checked here have to keep their points in a field with this
		// name.
		Field points = pathOverlay.getClass().getDeclaredField("points");
		points.setAccessible(true);
		return (List<?>) points.get(pathOverlay);
	}

	@Test
	public void fileListShowsTheIgcFilesOfTheFolderAndOpensOne() throws Exception {
		Screen.type(settings, "default_folder", "Flights");
		File track = IGCDataTest.write("Flights", fix(1000, 47.5, 11.25, 900, 880));
		// write also leaves a .kml beside the .igc, and a text file is added here, so the single
		// row shows that only .igc files are listed.
		new File(track.getParentFile(), "notes.txt").createNewFile();
		PreferenceScreen screen = Screen.fragment(openFiles()).getPreferenceScreen();
		assertEquals(1, screen.getPreferenceCount());
		assertEquals(track.getName(), screen.getPreference(0).getTitle());

		MapActivity map = show(track);
		assertEquals(track.getName(), map.getTitle());
	}

	@Test
	public void osmMapDrawsTheTrackWithTheChosenTiles() throws Exception {
		Screen.choose(settings, "os_map_type", 2);
		MapActivity map = show(track());

		org.osmdroid.views.MapView view = (org.osmdroid.views.MapView) map.findViewById(R.id.osm_map_view);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.google_map_view).getVisibility());
		assertEquals("CycleMap", view.getTileProvider().getTileSource().name());
		assertEquals(13, view.getZoomLevel());
		List<?> points = points(view.getOverlays().get(0));
		assertEquals(3, points.size());
		assertEquals(47500000, ((org.osmdroid.util.GeoPoint) points.get(0)).getLatitudeE6());
		// Only the RGB part is compared, because the overlay's paint sets its own alpha.
		assertEquals(0xFF0000, ((de.zallalin.tracking.util.osm.PathOverlay) view.getOverlays().get(0)).getPaint().getColor() & 0xFFFFFF);
		// The center lies within 0.001 degree of 47.6, 11.5, which is both the middle fix and the
		// midpoint of the track's extent.
		assertEquals(47600000, view.getMapCenter().getLatitudeE6(), 1000);
		assertEquals(11500000, view.getMapCenter().getLongitudeE6(), 1000);
	}

	@Test
	public void googleMapDrawsTheTrackAsSatelliteOrNot() throws Exception {
		Screen.choose(settings, "map_type", 1);
		Screen.choose(settings, "google_map_type", 1);
		File track = track();
		MapActivity map = show(track);

		com.google.android.maps.MapView view = (com.google.android.maps.MapView) map.findViewById(R.id.google_map_view);
		assertEquals(View.INVISIBLE, map.findViewById(R.id.osm_map_view).getVisibility());
		assertFalse(view.isSatellite());
		assertEquals(13, view.getZoomLevel());
		// This view keeps the center exactly as it was set, so it is compared without tolerance.
		assertEquals(47600000, view.getMapCenter().getLatitudeE6());
		assertEquals(11500000, view.getMapCenter().getLongitudeE6());
		de.zallalin.tracking.util.google.PathOverlay path = (de.zallalin.tracking.util.google.PathOverlay) view.getOverlays().get(0);
		assertEquals(3, points(path).size());
		assertEquals(0xFF0000, path.getPaint().getColor() & 0xFFFFFF);

		// Overwriting the file with only a header line leaves no B record, and such a track must
		// give no overlay.
		java.nio.file.Files.write(track.toPath(), "HFDTE150626\n".getBytes());
		view = (com.google.android.maps.MapView) show(track).findViewById(R.id.google_map_view);
		assertTrue(view.getOverlays().isEmpty());
	}

	@Test
	public void earthGetsTheKmlOrTheMarketPage() throws Exception {
		Screen.choose(settings, "map_type", 2);
		File track = track();
		String kml = track.getPath().replace(".igc", ".kml");
		new File(kml).delete();
		MapActivity map = show(track);

		assertTrue(new File(kml).exists());
		Intent view = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + kml, view.getDataString());
		assertTrue(map.isFinishing());

		// From here on Robolectric refuses to start an activity that no installed app resolves.
		// The KML view intent therefore fails, and only the store intent registered below can be
		// started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.google.earth"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
		map = show(track);
		assertEquals(market.getDataString(), shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	public void unreadableTrackShowsTheErrorAndStays() throws Exception {
		File track = track();
		// A B record cut short after a few characters makes reading fail with
		// StringIndexOutOfBoundsException, whose name the toast shows.
		java.nio.file.Files.write(track.toPath(), "B12000047300\n".getBytes());
		MapActivity map = show(track);

		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("StringIndexOutOfBounds"));
		assertFalse(map.isFinishing());
	}
}

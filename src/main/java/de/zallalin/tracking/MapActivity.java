/*
 * Shows one IGC track file on a map chosen by preferences: "track_file_name" gives the file and
 * "map_type" gives the viewer. The OSM and Google branches hide the other map view, draw the track
 * as a red path of width 10, set zoom 13 and centre between the first and last fix. The earth
 * branch calls IGCData.convert, opens the matching .kml file in an external viewer and closes this
 * activity. An IGCDataException is shown as a toast.
 */
package de.zallalin.tracking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import de.zallalin.tracking.util.IGCData;
import de.zallalin.tracking.util.IGCData.IGCDataException;
import de.zallalin.tracking.util.IGCData.Position;
import de.zallalin.tracking.util.google.PathOverlay;

import java.io.File;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

public class MapActivity extends com.google.android.maps.MapActivity {

	private void createGoogleMap(IGCData data) {
		findViewById(R.id.osm_map_view).setVisibility(View.INVISIBLE);
		MapView mapView = (MapView) findViewById(R.id.google_map_view);

		// Any stored value other than "Satelit" selects the plain map.
		if (getSharedPreferences(getString(R.string.app_name),
				MODE_MULTI_PROCESS).getString("google_map_type", "Satelit")
				.compareTo("Satelit") == 0) {
			mapView.setSatellite(true);
		} else {
			mapView.setSatellite(false);
		}
		mapView.setBuiltInZoomControls(true);

		MapController mapController = mapView.getController();
		mapController.setZoom(13);

		Position[] positions = data.getPath();
		GeoPoint gp = null;
		PathOverlay myPath = new PathOverlay(Color.RED, this);
		myPath.getPaint().setStrokeWidth(10);
		// IGCData supplies coordinates in microdegrees, the unit GeoPoint expects.
		for (int i = 0; i < positions.length; i++) {
			gp = new GeoPoint(positions[i].getLatitudeE6(),
					positions[i].getLongitudeE6());
			myPath.addPoint(gp);
		}
		// Without fixes no path or centre is set, and the map stays at its default position.
		if (positions.length == 0)
			return;
		// The centre is the midpoint of the first and last fix, not of the whole track; e.g.
		// latitudes 48000000 and 48100000 give 48050000. The int sums stay in range because E6
		// magnitudes are at most 180000000.
		GeoPoint gpCenter = new GeoPoint((positions[0].getLatitudeE6() + positions[positions.length - 1]
				.getLatitudeE6()) / 2, (positions[0].getLongitudeE6() + positions[positions.length - 1]
				.getLongitudeE6()) / 2);

		mapView.getOverlays().add(myPath);
		mapController.setCenter(gpCenter);
	}

	private void createOSMap(IGCData data) {
		findViewById(R.id.google_map_view).setVisibility(View.INVISIBLE);
		org.osmdroid.views.MapView mapView = (org.osmdroid.views.MapView) findViewById(R.id.osm_map_view);

		String src = getSharedPreferences(getString(R.string.app_name),
				MODE_MULTI_PROCESS).getString("os_map_type", "MapNik");

		// An unmatched source name keeps the view's current tile source.
		if (src.compareTo("MapNik") == 0) {
			mapView.setTileSource(TileSourceFactory.MAPNIK);
		} else if (src.compareTo("MapQuest") == 0) {
			mapView.setTileSource(TileSourceFactory.MAPQUESTOSM);
		} else if (src.compareTo("CycleMap") == 0) {
			mapView.setTileSource(TileSourceFactory.CYCLEMAP);
		} else if (src.compareTo("PublicTransporter") == 0) {
			mapView.setTileSource(TileSourceFactory.PUBLIC_TRANSPORT);
		}

		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);

		org.osmdroid.views.MapController mapController = mapView
				.getController();
		mapController.setZoom(13);

		Position[] positions = data.getPath();
		org.osmdroid.util.GeoPoint gp = null;

		// Unlike the Google branch, a track with a single fix draws nothing here and the map stays
		// uncentred.
		if (positions.length > 1) {
			de.zallalin.tracking.util.osm.PathOverlay myPath = new de.zallalin.tracking.util.osm.PathOverlay(
					Color.RED, this);
			myPath.getPaint().setStrokeWidth(10);
			for (int i = 0; i < positions.length; i++) {
				gp = new org.osmdroid.util.GeoPoint(positions[i].getLatitudeE6(),
						positions[i].getLongitudeE6());
				myPath.addPoint(gp);
			}
			org.osmdroid.util.GeoPoint gpCenter = new org.osmdroid.util.GeoPoint((positions[0].getLatitudeE6() + positions[positions.length - 1]
					.getLatitudeE6()) / 2,
					(positions[0].getLongitudeE6() + positions[positions.length - 1]
							.getLongitudeE6()) / 2);

			mapView.getOverlays().add(myPath);
			mapController.setCenter(gpCenter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_activity);

		SharedPreferences sp = getSharedPreferences(
				getString(R.string.app_name), MODE_MULTI_PROCESS);
		String filePath = sp.getString("track_file_name", "");

		try {
			File f = new File(filePath);
			setTitle(f.getName());

			IGCData data = new IGCData(f);

			// The default "os_map_type" selects OpenStreetMap, and an unmatched value sets up
			// neither map.
			String mapType = sp.getString("map_type", "os_map_type");

			if (mapType.compareTo("os_map_type") == 0) {
				/* OSMap settings */
				createOSMap(data);
			} else if (mapType.compareTo("google_map_type") == 0) {
				/* google map settings */
				createGoogleMap(data);
			} else if (mapType.compareTo("earth_map_type") == 0) {
				/* google earth settings */
				Intent intentEarth = new Intent(Intent.ACTION_VIEW);

				// The path is cut at the first ".igc", so /x/flight.igc becomes /x/flight and the
				// viewer opens /x/flight.kml.
				String fileName = filePath.substring(0, filePath.indexOf(".igc"));
				IGCData.convert(fileName);
				Uri uri = Uri.parse("file://" + fileName + ".kml");

				intentEarth.setData(uri);

				try {
					startActivity(intentEarth);
				} catch (Exception e) {
					// When no app handles the KML view intent, startActivity throws, and the
					// market page for com.google.earth opens instead.
					Intent intent2 = new Intent(Intent.ACTION_VIEW);
					intent2.setData(Uri.parse("market://details?id="
							+ "com.google.earth"));
					startActivity(intent2);

				}

				// The activity closes right after the file is handed off, whichever intent was
				// started.
				finish();
			}
		} catch (IGCDataException ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Tells the Google Maps library that no route is displayed.
		return false;
	}
}

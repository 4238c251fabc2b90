/*
 * Opens the settings screen and checks its starting state, the switching of the map lists, the
 * copying of values into a second preferences file and the link to the file list.
 */
package de.zallalin.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void settingsScreenEnablesTheChosenMapListAndMirrorsValues() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment settings = Screen.fragment(activity);
		// The copy lives in the preferences file named after the app, opened for use by several
		// processes.
		SharedPreferences mirror = activity.getSharedPreferences(activity.getString(R.string.app_name),
				Context.MODE_MULTI_PROCESS);

		assertFalse(settings.findPreference("tracking_observer").isEnabled());
		// The title shows the chosen map type after a tab.
		assertEquals("Map type:\tOpenStreetMap", settings.findPreference("map_type").getTitle().toString());
		assertTrue(settings.findPreference("os_map_type").isEnabled());
		assertFalse(settings.findPreference("google_map_type").isEnabled());
		// The copy for map_type holds the key of the enabled list, not an index.
		assertEquals("os_map_type", mirror.getString("map_type", null));

		// Choosing entry 1 swaps which map list is enabled and updates both the title and the
		// copy.
		Screen.choose(settings, "map_type", 1);
		assertEquals("Map type:\tGoogle Maps", settings.findPreference("map_type").getTitle().toString());
		assertFalse(settings.findPreference("os_map_type").isEnabled());
		assertTrue(settings.findPreference("google_map_type").isEnabled());
		assertEquals("google_map_type", mirror.getString("map_type", null));

		Screen.type(settings, "pilot", "Anna B");
		assertEquals("Anna B", mirror.getString("pilot", null));

		Screen.tap(settings, "show_igc_files");
		assertEquals(FileManager.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Lists the .igc track files in the configured public external storage folder as clickable
 * preferences. Clicking one saves its full path under "track_file_name" and opens MapActivity,
 * which reads that preference back.
 */
package de.zallalin.tracking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.io.File;
import java.io.FilenameFilter;

public class FileManager extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity has no layout of its own; the fragment replaces the root content view.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new FileManagerFragment())
				.commit();
	}

	/**
	 * This fragment shows file list preferences only.
	 */
	public static class FileManagerFragment extends PreferenceFragment {
		File dir;
		SharedPreferences sp;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.file_manager);

			sp = this.getActivity().getSharedPreferences(
					this.getActivity().getString(R.string.app_name),
					MODE_MULTI_PROCESS);
			String outputFolder = sp.getString("default_folder", "");
			// The stored folder name is resolved relative to the public external storage
			// directory.
			dir = Environment.getExternalStoragePublicDirectory(outputFolder);

			PreferenceScreen screen = (PreferenceScreen) findPreference("preference_screen");

			String[] files = dir.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".igc");
				}
			});
			// list returns null when the folder does not exist or cannot be read; the screen then
			// shows only the preferences from the XML resource.
			if (files == null)
				return;

			for (int i = 0; i < files.length; i++) {
				Preference p = new Preference(getActivity());
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						String fileName = dir.getPath();
						// The title holds the bare file name, so the folder path plus the title
						// gives the absolute path.
						fileName += "/" + preference.getTitle();
						Intent intent = new Intent(getActivity(),
								MapActivity.class);
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("track_file_name", fileName);
						// commit writes synchronously, so the new path is stored before
						// MapActivity starts and reads it.
						edit.commit();
						startActivity(intent);
						return true;
					}
				});
				p.setTitle(files[i]);
				screen.addPreference(p);
			}
		}
	}

	
}

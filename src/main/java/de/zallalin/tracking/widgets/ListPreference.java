/*
 * Shows the chosen entry beside the preference title and lets several change listeners be
 * registered, all called through one listener installed on the parent class at construction.
 */
package de.zallalin.tracking.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import java.util.ArrayList;

public class ListPreference extends android.preference.ListPreference {

	private ArrayList<Preference.OnPreferenceChangeListener> listeners = new ArrayList<Preference.OnPreferenceChangeListener>();
	private String title;

	public ListPreference(Context context) {
		super(context);
		addDefaultListener();
	}

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		addDefaultListener();
	}

	@Override
	public void setValue(String value) {
		// The bare title is captured once, so later calls replace the suffix instead of appending
		// another.
		if (title == null)
			title = getTitle() + "";
		super.setValue(value);
		setTitle(title + ":\t" + super.getEntry());
	}

	@Override
	public void setOnPreferenceChangeListener (Preference.OnPreferenceChangeListener listener) {
		// Listeners accumulate here, and one added twice runs twice.
		listeners.add(listener);
	}

	private void addDefaultListener() {
		super.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				for (Preference.OnPreferenceChangeListener listener : listeners) {
					listener.onPreferenceChange(preference, newValue);
				}
				// Listener results are ignored, so every change is accepted.
				return true;
			}
		});
	}
}

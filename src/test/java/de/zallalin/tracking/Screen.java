/*
 * Works the preference screen of an activity through its list view and dialogs. It idles the main
 * looper after every step so clicks, dialogs and fragment changes have taken effect before the
 * caller looks.
 */
package de.zallalin.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Works a preference screen as a user does: a tap on a row, a choice or a text in its dialog. */
final class Screen {
	private Screen() {
	}

	static PreferenceFragment fragment(Activity activity) {
		// Idling first commits the pending fragment transaction, so the lookup can find the
		// fragment.
		ShadowLooper.idleMainLooper();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static void tap(PreferenceFragment fragment, String key) {
		tap(fragment, fragment.findPreference(key));
	}

	static void tap(PreferenceFragment fragment, Preference preference) {
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Finds the row by identity in the adapter, so only preferences shown on this screen can
		// be tapped; any other preference fails below.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError(preference.getTitle() + " is not on the screen");
	}

	static void choose(PreferenceFragment fragment, String key, int entry) {
		tap(fragment, key);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
		ShadowLooper.idleMainLooper();
	}

	static void type(PreferenceFragment fragment, String key, String text) {
		tap(fragment, key);
		((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}

/*
 * Builds the settings activity from the launch intent the package manager reports, as a tap in the
 * launcher would. It then prints each leaf preference as its title, summary, disabled state and on
 * or off, and draws the whole window into a PNG.
 */
package de.zallalin.tracking;

import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: opens the launcher as Android does, prints what the settings screen
 * shows and saves it as target/settings.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

	@Test
	public void start() throws Exception {
		// visible attaches the window, so the decor view is laid out with a real size;
		// createBitmap below needs a width and height above zero.
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
				activityIntentOfLauncher()).setup().visible().get();
		Preference screen = Screen.fragment(activity).getPreferenceScreen();
		print(screen);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and the target folder has to exist
		// already.
		try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/settings.png");
	}

	private static android.content.Intent activityIntentOfLauncher() {
		return org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.zallalin.tracking");
	}

	private static void print(Preference p) {
		// A group prints nothing of its own, only its children, depth first.
		if (p instanceof PreferenceGroup) {
			for (int i = 0; i < ((PreferenceGroup) p).getPreferenceCount(); i++)
				print(((PreferenceGroup) p).getPreference(i));
			return;
		}
		System.out.println(p.getTitle() + " | " + (p.getSummary() == null ? "" : p.getSummary())
				+ (p.isEnabled() ? "" : " | disabled")
				+ (p instanceof TwoStatePreference ? (((TwoStatePreference) p).isChecked() ? " | on" : " | off") : ""));
	}
}
